/*
 * Writes a page, together with the site it belongs to, to the given writer.
 */
package com.cyteto.v20.cms;

import java.io.PrintWriter;

public interface PageRenderer {

	public void render( Site site, Page page, PrintWriter out );

}
