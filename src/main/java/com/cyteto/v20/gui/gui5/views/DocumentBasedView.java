package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * A document based view that can access documents using their native (gui4) inner structure.
 * 
 *
 */
public class DocumentBasedView {

	private Document document;
	
	/**
	 * Thin wrapper; every field query goes straight to the wrapped document.
	 */
	public DocumentBasedView( Document document ) {
		this.document = document;
	}
	
	public Document getDocument() {
		return document;
	}
	
	public boolean hasField( String name ) {
		return getDocument().has( name );
	}
	
	public Value getFieldValue( String name ) {
		return getDocument().get( name );
	}
	
	public boolean isFieldEnabled( String name ) {
		return getDocument().isEnabled( name );
	}
	
}
