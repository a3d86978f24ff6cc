/*
 * Callback interface with one method that takes no arguments and returns nothing.
 */
package com.cyteto.v20.gui.cgi.list;

public interface ListChangeCallback {

	
	public void callback();
	
	
}
