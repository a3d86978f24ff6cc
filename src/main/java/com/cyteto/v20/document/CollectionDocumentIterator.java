/*
 * Walks a CollectionDocument by index through get, so each step yields the cached document or
 * null. The count is re-read on every hasNext, so entries added during iteration are reached.
 * remove throws.
 */
package com.cyteto.v20.document;

import java.util.Iterator;

public class CollectionDocumentIterator implements Iterator<Document> {

	private int index = 0;
	private CollectionDocument documents;
	
	public CollectionDocumentIterator( CollectionDocument documents ) {
		
		this.documents = documents; 
	}
	
	public boolean hasNext() {

		return documents.getDocumentCount() > index;
	}

	public Document next() {

		return documents.get( index++ );
	}

	public void remove() {

		throw new RuntimeException( "NotSupported" );
	}

}
