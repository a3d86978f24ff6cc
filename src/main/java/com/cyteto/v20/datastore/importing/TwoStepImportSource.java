package com.cyteto.v20.datastore.importing;

import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 * A source for {@link TwoStepImport}. This object is used to get the
 * document types and the documents of each type to import.
 */
public interface TwoStepImportSource {

	Iterable<DocumentTemplate> getDocumentTypes();
	
	/**
	 * Must call the iterator for each document of the type; both import steps call this once per
	 * type.
	 */
	void getDocuments( String documentType, QueryIterator iterator );
}
