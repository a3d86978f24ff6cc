/*
 * Same index walk as CollectionDocumentIterator, but it returns links from getDocumentLink. These
 * are null for null entries or strings that do not parse. remove throws.
 */
package com.cyteto.v20.document;

import java.util.Iterator;

public class CollectionDocumentLinkIterator implements Iterator<DocumentLink> {

	private int index = 0;
	private CollectionDocument documents;
	
	public CollectionDocumentLinkIterator( CollectionDocument documents ) {
		
		this.documents = documents; 
	}
		
	public boolean hasNext() {

		return documents.getDocumentCount() > index;
	}

	public DocumentLink next() {

		return documents.getDocumentLink( index++ );
	}

	public void remove() {

		throw new RuntimeException( "NotSupported" );
	}

}
