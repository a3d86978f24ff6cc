/*
 * Shows all events linked to the given document, taking the application from that document and the
 * event log from the application.
 */
package com.cyteto.v20.workflow.eventlog.gui;

import com.cyteto.v20.document.Document;

public class DocumentRelatedEventLogView
    extends EventLogView {

	public DocumentRelatedEventLogView( Document relatedDocument ) {
		super( relatedDocument.getApplication(), false, relatedDocument.createDocumentLink() );
	}

}
