/*
 * Lets getDocumentLinks be used in a for-each loop. Each call to iterator starts a new index walk
 * from the first entry.
 */
package com.cyteto.v20.document;

import java.util.Iterator;

public class CollectionDocumentLinkIterable implements Iterable<DocumentLink> {

	private CollectionDocument documents;

	
	public CollectionDocumentLinkIterable( CollectionDocument documents ) {
		this.documents = documents;
	}

	@Override
	public Iterator<DocumentLink> iterator() {
		return new CollectionDocumentLinkIterator( documents );
	}

}
