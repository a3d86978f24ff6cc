/*
 * Uses the CGI list ListConfig unchanged under the layouts package.
 */
package com.cyteto.v20.gui.layouts;

public class ListConfig extends com.cyteto.v20.gui.cgi.list.ListConfig {


}
