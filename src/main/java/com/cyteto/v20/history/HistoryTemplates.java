/*
 * Builds the one "Entry" template for the History datastore. Besides the bookkeeping fields
 * (application id, time, order, linked document, field name, event type, data type, user), it adds
 * one field per value type, each named after its type. Size and link properties then limit string
 * lengths and mark the link fields.
 */
package com.cyteto.v20.history;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

public class HistoryTemplates extends TemplateFactory {

	
	/**
	 * HistoryManager uses this name to keep the History datastore out of history logging and to
	 * open it for its queries.
	 */
	public static final String DATASTORE_NAME = "History";
	
	
	public HistoryTemplates() {
		super( DATASTORE_NAME );
	}
	
	
	@Override
	public Collection<DocumentTemplate> create() {
		
		Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();
		
		Document template = new Document( (Application) null );

		template.setType( "Entry" ); 

		template.addValue( "ApplicationId", new Value( Value.STRING ), true ); 
		template.addValue( "Timestamp", new Value( Value.DATETIME ), true ); 

		// findLast sorts descending by Timestamp, then Millis, then Type, and matches an event on
		// all three, so these fields together order and group entries.
		template.addValue( "Millis", new Value( Value.INTEGER ), true ); 
		
		template.addValue( "Order", new Value( Value.INTEGER ), true ); 

		// findLast, findAll and findFirstHistoryEntry all select entries by equality on this link.
		template.addValue( "Document", new Value( Value.DOCUMENT_LINK ), false ); 

		template.addValue( "Field", new Value( Value.STRING ), false ); 

		template.addValue( "Type", new Value( Value.INTEGER ), false ); 
		template.addValue( "DataType", new Value( Value.INTEGER ), false ); 

		// user id
		template.addValue( "User", new Value( Value.STRING ), false ); 

		template.addValue( "STRING", new Value( Value.STRING ), false ); 
		template.addValue( "STRING4000", new Value( Value.STRING ), false ); 
		template.addValue( "INTEGER", new Value( Value.INTEGER ), false ); 
		template.addValue( "FLOAT", new Value( Value.FLOAT ), false ); 
		template.addValue( "BOOLEAN", new Value( Value.BOOLEAN ), false ); 
		template.addValue( "DATE", new Value( Value.DATE ), false ); 
		template.addValue( "DATETIME", new Value( Value.DATETIME ), false ); 
		template.addValue( "TIME", new Value( Value.TIME ), false ); 
		template.addValue( "COLLECTION", new Value( Value.COLLECTION ), false ); 
		template.addValue( "DOCUMENT_LINK", new Value( Value.DOCUMENT_LINK ), false ); 

		template.setProperty( "ApplicationId", "Size", new Value( 150 ) );
		template.setProperty( "Document", "Size", new Value( 150 ) );
		template.setProperty( "Document", FieldProperty.UnspecifiedLinkType, true );
		template.setProperty( "Field", "Size", new Value( 150 ) );
		template.setProperty( "STRING", "Size", new Value( 255 ) );
		// STRING is limited to 255 characters, and STRING4000 provides a second string field sized
		// 4000.
		template.setProperty( "STRING4000", "Size", new Value( 4000 ) );
		template.setProperty( "COLLECTION", FieldProperty.UnspecifiedLinkType, true );
		template.setProperty( "DOCUMENT_LINK", FieldProperty.UnspecifiedLinkType, true );

		templates.add( new DocumentBasedTemplate( template, "History", true ) );
		
		return templates;
		
	}
	
	
}
