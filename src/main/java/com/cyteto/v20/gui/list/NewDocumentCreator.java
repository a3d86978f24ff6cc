package com.cyteto.v20.gui.list;

import com.cyteto.v20.document.Document;

/**
 * Creator of new documents for element tables.
 * 
 */
public interface NewDocumentCreator {

	/**
	 * Called to get a fresh document for an element table.
	 */
	public Document createNewDocument();
	
}
