/*
 * An empty class with only a no-argument constructor and no state.
 */
package com.cyteto.v20.gui.list;

public class ListDocumentView {
	
	public ListDocumentView() {
		
	}

}
