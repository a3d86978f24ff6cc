/*
 * An HTML-type view component holding a raw HTML string, null until setRawHTML is called.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

public class HtmlComponent extends AbstractViewComponent {


	private String rawHTML;


	public HtmlComponent( String name, Geometry geometry ) {
		super( HTML, name, geometry );
	}


	public String getRawHTML() {
		return rawHTML;
	}


	public void setRawHTML( String rawHTML ) {
		this.rawHTML = rawHTML;
	}

}
