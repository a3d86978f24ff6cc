/*
 * Defines the one document type stored in the TicketMaster datastore, plus the field names the
 * ticket classes use for it: a ticket string and a creation time. create builds the template from
 * a blank document and wraps it for the template factory.
 */
package com.cyteto.v20.access.authentication.plugins.ticket;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

public class TicketMasterTemplates
        extends
        TemplateFactory
        implements
        ServerComponent,
        OrderedReloadable {

	public final static String DATASTORE_NAME = "TicketMaster";

	public static final String TICKET_DOCUMENT_TYPE = "TicketMaster";

	public static final String TICKET_FIELD = "Ticket";

	public static final String TIME_FIELD = "Time";

	public TicketMasterTemplates() {
		super( DATASTORE_NAME );
	}

	@Override
	public Collection<DocumentTemplate> create() {

		Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();

		Document template = new Document( (Application)null );
		template.setType( TICKET_DOCUMENT_TYPE );

		template.addValue( TICKET_FIELD, new Value( Value.STRING ), true );
		// Time is a string field, so TicketCreator writes it in its fixed-width digit format to
		// keep its range queries in numeric order.
		template.addValue( TIME_FIELD, new Value( Value.STRING ), false );

		templates.add( new DocumentBasedTemplate( template, "TicketMaster",
		        true ) );

		return templates;
	}

	@Override
	public void reload() {
	}

	@Override
	public int getOrder() {
		return TEMPLATE_CONTAINERS;
	}

}
