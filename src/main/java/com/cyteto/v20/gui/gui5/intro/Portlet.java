/*
 * Holds one portlet entry, looked up by ref; toString renders it as JSON.
 */
package com.cyteto.v20.gui.gui5.intro;

import com.cyteto.v20.pojo.Pojos;

public class Portlet {

	public String ref;
	public String type;
	public String title;
	public String config;
	public Boolean collapsed;

	public Portlet( ) {
	}

	public Portlet( String ref ) {
		this.ref = ref;
	}

	public String toString() {
		return Pojos.createJson( this ).toString();
	}
	
}
