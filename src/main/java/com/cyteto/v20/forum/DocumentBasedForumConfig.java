/*
 * Forum module configuration read from a Document; it hands the document to its base class and
 * adds nothing of its own.
 */
package com.cyteto.v20.forum;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedForumConfig extends DefaultDocumentBasedModuleConfig {

	private static final long serialVersionUID = 1L;

	public DocumentBasedForumConfig( Document document ) {
		super( document );
	}

}
