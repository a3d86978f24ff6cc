package com.cyteto.bsmcommons;

/**
 * The string helpers under their older package name; see {@link com.cyteto.v20.util.StringUtils}.
 */
public class Strings extends com.cyteto.v20.util.StringUtils {

}
