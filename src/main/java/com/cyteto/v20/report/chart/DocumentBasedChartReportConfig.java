/*
 * Chart report configuration; it only passes the given document to the document-based module
 * configuration.
 */
package com.cyteto.v20.report.chart;

import com.cyteto.v20.application.components.impl.DefaultDocumentBasedModuleConfig;
import com.cyteto.v20.document.Document;

public class DocumentBasedChartReportConfig extends DefaultDocumentBasedModuleConfig {

	public DocumentBasedChartReportConfig( Document document ) {
		super( document );
	}
}
