package com.cyteto.v20.document.base;

import com.cyteto.v20.document.CollectionDocument;

import java.io.Serializable;

/**
 * DocumentList subtype with no behaviour of its own: its constructors only delegate, so elements
 * load exactly as in DocumentList.
 */
public class SoftDocumentList extends DocumentList implements Serializable {

	
	
	private static final long serialVersionUID = 1L;


	
	public SoftDocumentList() {
	}
	
	
	
	public SoftDocumentList( CollectionDocument doc ) {
		super( doc );
	}

	
	
}
