/*
 * Builds one document-based template for the event log datastore on each call of create. A bare
 * Document is typed as an event and given the fields declared in EventLogFields, each with a value
 * type and, for most, a Size property. It is then wrapped for that datastore. getOrder places this
 * factory among the template containers.
 */
package com.cyteto.v20.workflow.eventlog;

import com.cyteto.bsm.api.document.FieldProperty;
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

/**
 * The "Event" template of the EventLog datastore, with the fields of EventLogFields.
 */
public class EventLogTemplates extends TemplateFactory implements ServerComponent, EventLogFields, OrderedReloadable {

	public EventLogTemplates() {
		// The factory is bound to the event log datastore's name, the same name the template is
		// registered with below.
		super( EventLogDatastoreConfiguration.DATASTORE_NAME );
	}

	public Collection<DocumentTemplate> create() {

		Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();

		// The document is built without an application and serves only as the field layout of the
		// template.
		Document template = new Document( (Application)null );
		template.setType( DatastoreBasedEventLog.DOCUMENT_TYPE_EVENT );

		// The id field is the only one added with the flag true; every other field gets false.
		template.addValue( FIELD_ID, new Value( Value.STRING ), true );
		template.addValue( FIELD_TIME, new Value( Value.DATETIME ), false );
		template.addValue( FIELD_CALLER_ID, new Value( Value.INTEGER ), false );
		template.addValue( FIELD_CALLER_NAME, new Value( Value.STRING ), false );
		template.addValue( FIELD_TYPE, new Value( Value.STRING ), false );
		template.addValue( FIELD_NAME, new Value( Value.STRING ), false );
		template.addValue( FIELD_DESCRIPTION, new Value( Value.STRING ), false );
		template.addValue( FIELD_DESCRIPTION2, new Value( Value.STRING ), false );
		template.addValue( FIELD_DESCRIPTION3, new Value( Value.STRING ), false );
		template.addValue( FIELD_DOCUMENT, new Value( Value.DOCUMENT_LINK ), false );

		// The time and caller id fields are not strings and get no Size. The three description
		// fields each allow 4000.
		template.setProperty( FIELD_ID, "Size", Value.create( 50 ) );
		template.setProperty( FIELD_CALLER_NAME, "Size", Value.create( 100 ) );
		template.setProperty( FIELD_TYPE, "Size", Value.create( 50 ) );
		template.setProperty( FIELD_NAME, "Size", Value.create( 255 ) );
		template.setProperty( FIELD_DESCRIPTION, "Size", Value.create( 4000 ) );
		template.setProperty( FIELD_DESCRIPTION2, "Size", Value.create( 4000 ) );
		template.setProperty( FIELD_DESCRIPTION3, "Size", Value.create( 4000 ) );
		template.setProperty( FIELD_DOCUMENT, "Size", Value.create( 150 ) );
		// The document link field alone gets the UnspecifiedLinkType property, set to true.
		template.setProperty( FIELD_DOCUMENT, FieldProperty.UnspecifiedLinkType, true );

		templates.add( new DocumentBasedTemplate( template, EventLogDatastoreConfiguration.DATASTORE_NAME, true ) );
		// The collection always holds exactly this one template, built anew on each call.
		return templates;
	}

	/**
	 * The template is rebuilt by each create call, so reload has nothing to refresh.
	 */
	public void reload() {
	}

	/**
	 * Same order value as BallotTemplates.
	 */
	public int getOrder() {
		return TEMPLATE_CONTAINERS;
	}

}
