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

/**
 * Defines the single "Entry" template of the History datastore. The first four fields are created
 * with flag true, the others with false.
 */
public class HistoryTemplates extends TemplateFactory {

	
	public static final String DATASTORE_NAME = "History";
	
	
	public HistoryTemplates() {
		super( DATASTORE_NAME );
	}
	
	
	@Override
	public Collection<DocumentTemplate> create() {
		
		Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();
		
		Document template = new Document( (Application) null );

		template.setType( "Entry" ); 

		template.addValue( "ApplicationId", new Value( ( byte ) 0 ), true ); 
		template.addValue( "Timestamp", new Value( ( byte ) 5 ), true ); 

		// Millis and Type extend Timestamp when ordering entries. findLast sorts and compares on
		// all three.
		template.addValue( "Millis", new Value( ( byte ) 1 ), true ); 
		
		template.addValue( "Order", new Value( ( byte ) 1 ), true ); 

		// "Document" holds a link to any type, so findLast and findAll compare it with a
		// DocumentLink of the tracked document.
		template.addValue( "Document", new Value( ( byte ) 8 ), false ); 

		template.addValue( "Field", new Value( ( byte ) 0 ), false ); 

		template.addValue( "Type", new Value( ( byte ) 1 ), false ); 
		template.addValue( "DataType", new Value( ( byte ) 1 ), false ); 

		// user id
		template.addValue( "User", new Value( ( byte ) 0 ), false ); 

		// One column per value type. STRING takes up to 255 characters and STRING4000 up to 4000,
		// so longer text can use the wider column.
		template.addValue( "STRING", new Value( ( byte ) 0 ), false ); 
		template.addValue( "STRING4000", new Value( ( byte ) 0 ), false ); 
		template.addValue( "INTEGER", new Value( ( byte ) 1 ), false ); 
		template.addValue( "FLOAT", new Value( ( byte ) 2 ), false ); 
		template.addValue( "BOOLEAN", new Value( ( byte ) 3 ), false ); 
		template.addValue( "DATE", new Value( ( byte ) 4 ), false ); 
		template.addValue( "DATETIME", new Value( ( byte ) 5 ), false ); 
		template.addValue( "TIME", new Value( ( byte ) 6 ), false ); 
		template.addValue( "COLLECTION", new Value( ( byte ) 7 ), false ); 
		template.addValue( "DOCUMENT_LINK", new Value( ( byte ) 8 ), false ); 

		template.setProperty( "ApplicationId", "Size", new Value( 150 ) );
		template.setProperty( "Document", "Size", new Value( 150 ) );
		template.setProperty( "Document", FieldProperty.UnspecifiedLinkType, true );
		template.setProperty( "Field", "Size", new Value( 150 ) );
		template.setProperty( "STRING", "Size", new Value( 255 ) );
		template.setProperty( "STRING4000", "Size", new Value( 4000 ) );
		template.setProperty( "COLLECTION", FieldProperty.UnspecifiedLinkType, true );
		template.setProperty( "DOCUMENT_LINK", FieldProperty.UnspecifiedLinkType, true );

		templates.add( new DocumentBasedTemplate( template, "History", true ) );
		
		return templates;
		
	}
	
	
}
