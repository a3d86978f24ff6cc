package com.cyteto.v20.cyteto;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

public class CytetoTemplates extends TemplateFactory {
	
	
	public final static String DATASTORE_NAME = "Cyteto";
	
	
	/**
	 * Constructor.
	 */
	public CytetoTemplates() {
		super( DATASTORE_NAME );
	}
	
	
	@Override
	public Collection<DocumentTemplate> create() {

		Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();
		Document template;
		
		
		// The Cyteto document type: one per dashboard, holding its tab names and its plugin
		// links.
		template = new Document( (Application)null );
		template.setType( "Cyteto" );
		// Opening this document uses CytetoViewCreator, which builds an CytetoView.
		template.setProperty( "DefaultView", "java:" + CytetoViewCreator.class.getName() );
		template.addValue( "Id", new Value( Value.STRING ), true );
		template.setProperty( "Id", "AutoNumber", "$UID" );
		template.setProperty( "Id", "AutoNumberAfterCreate", true );
		
		// Name
		template.addValue( "Name", new Value( Value.STRING ), false );
		template.setProperty( "Name", FieldProperty.Descriptive, true );
		
		// Tabs (comma separated list)
		template.addValue( "Tabs", new Value( "Start" ), false );
		template.setProperty( "Tabs", FieldProperty.Size, 4000 );

		// Plugins
		template.addValue( "Plugins", new Value( Value.COLLECTION ), false );
		template.setProperty( "Plugins", FieldProperty.AllowedDocumentType, DATASTORE_NAME + ".Plugin" );
		// Plugins and the Plugin field Cyteto name each other as back links, so both sides
		// must be renamed together.
		template.setProperty( "Plugins", FieldProperty.BackLink, DATASTORE_NAME );
		// Deleting an Cyteto document also deletes its plugins.
		template.setProperty( "Plugins", "ForwardDelete", true );
		
		templates.add( new DocumentBasedTemplate( template, DATASTORE_NAME, true ) );
		
		
		// ---------------------------------------

		
		template = new Document( (Application)null );
		template.setType( "Plugin" );
	
		// Id
		template.addValue( "Id", new Value( Value.STRING ), true );
		template.setProperty( "Id", "AutoNumber", "$UID" );
		template.setProperty( "Id", "AutoNumberAfterCreate", true );
		
		// Name 
		template.addValue( "Name", new Value( Value.STRING ), false );
		template.setProperty( "Name", FieldProperty.Descriptive, true );
		
		// to Cyteto
        template.addValue( "Cyteto", new Value( Value.DOCUMENT_LINK ), false );
        template.setProperty( "Cyteto", FieldProperty.AllowedDocumentType, DATASTORE_NAME + ".Cyteto" );
        template.setProperty( "Cyteto", FieldProperty.BackLink, "Plugins" );

        // Tab
		template.addValue( "Tab", new Value( Value.STRING ), false );
		
		// Position in tab
		template.addValue( "Position", new Value( Value.STRING ), false );
		
		// Content
		template.addValue( "Content", new Value( Value.DOCUMENT_LINK ), false );
		// Content may link to any document type, such as a query result or a chart.
		template.setProperty( "Content", FieldProperty.UnspecifiedLinkType, true );
		
		templates.add( new DocumentBasedTemplate( template, "Plugin", true ) );
		
		
		return templates;
		
	}

}
