/*
 * Report configuration tied to one document, which it hands to its parent document-based module
 * configuration.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedReportConfig extends DefaultDocumentBasedModuleConfig {

	public DocumentBasedReportConfig(Document document) {
		super(document);
	}

}
