/*
 * Four list styles; only Editable and EditorGrid report themselves as editable.
 */
package com.cyteto.v20.gui;

public enum ListStyle {
	
	Classic,
	List,
	Editable,
	EditorGrid;
	
	public boolean isEditable () {
		return this == Editable || this == EditorGrid;
	}
	
}
