/*
 * Holds modified documents keyed by their links, so a later lookup with an equal link returns the
 * added instance.
 */
package com.cyteto.v20.document;

import java.util.HashMap;
import java.util.Map;

public class EvaluationContext {

	private Map<DocumentLink, Document > modifiedDocuments = new HashMap<>();
	
	public void addDocument( final Document document ) {
		final DocumentLink link = document.createDocumentLink();
		// The key link holds no document reference; matching rests on DocumentLink's equals and
		// hashCode.
		link.setDocument(null);
		this.modifiedDocuments.put(link, document);
	}

	public boolean hasDocument(final DocumentLink link) {
		return this.modifiedDocuments.containsKey(link);
	}

	public Document getDocument(final DocumentLink link) {
		if(this.modifiedDocuments.containsKey(link)) {
			return this.modifiedDocuments.get(link);
		} 
		// Null when no document was added under an equal link.
		return null;
	}

}
