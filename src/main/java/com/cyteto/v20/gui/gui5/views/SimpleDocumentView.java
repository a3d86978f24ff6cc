/*
 * Gives a document a recreatable view; reopening builds a fresh view over that same document.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.Document;

public class SimpleDocumentView extends AbstractDocumentView {
	
	public SimpleDocumentView( Document document ) {
		super( document, true, true );
		setRecreatable(true);
	}

	@Override
	protected AbstractDocumentView createNewInstanceForReopen() {
		return new SimpleDocumentView(this.getDocument());
	}

}
