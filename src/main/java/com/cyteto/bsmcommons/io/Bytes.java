package com.cyteto.bsmcommons.io;

/**
 * The stream helpers under their older package name; see {@link com.cyteto.v20.util.FileUtils}.
 */
public class Bytes extends com.cyteto.v20.util.FileUtils {

}
