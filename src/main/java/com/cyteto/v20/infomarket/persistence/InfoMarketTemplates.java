/*
 * Builds the document templates of the InfoMarket datastore: Keyword, InfoNode and SoftLink.
 * create() handles each type in its own block. Each block makes a fresh Document bound to
 * Server.getServer(), sets its type and adds typed fields. It then sets document-level and
 * per-field properties, wraps the Document in a DocumentBasedTemplate under DATASTORE_NAME and
 * adds it to the result. The types refer to each other through these properties. Keyword's
 * InfoNodes collection allows only InfoNode documents, and InfoNode's Keyword link allows only
 * Keyword documents. SoftLink's Source and Target links leave the target type unspecified.
 */
package com.cyteto.v20.infomarket.persistence;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Document templates of the infomarket datastore.
 */
public class InfoMarketTemplates extends TemplateFactory {
	
	
	/**
	 * The name of the infomarket datastore.
	 */
	public static final String DATASTORE_NAME = "InfoMarket";
	
	
	/**
	 * The keyword document type.
	 */
	public static final String KEYWORD_DOCUMENT_TYPE = "Keyword";
	
	
	/**
	 * The infonode document type.
	 */
	public static final String INFONODE_DOCUMENT_TYPE = "InfoNode";
	
	
	/**
	 * The softlink document type.
	 */
	public static final String SOFTLINK_DOCUMENT_TYPE = "SoftLink";
	
	
	/**
	 * The stars field.
	 */
	public static final String STARS_FIELD = "Stars";
	
	
	/**
	 * Registers the factory under DATASTORE_NAME, the same name that create() passes to every
	 * template it builds.
	 */
	public InfoMarketTemplates() {
		super( InfoMarketTemplates.DATASTORE_NAME );
	}
	

	/**
	 * Returns a new list on every call, holding three templates in the order Keyword, InfoNode,
	 * SoftLink, each built from a newly created Document.
	 */
	@Override
	public Collection<DocumentTemplate> create() {

		Collection<DocumentTemplate> templates = 
		  new ArrayList<DocumentTemplate>();

		{
			// In the Keyword template, the third addValue argument is true only for Name.
			Document inputTemplate = new Document ( Server.getServer() );
			inputTemplate.setType( KEYWORD_DOCUMENT_TYPE );

			inputTemplate.addValue( "Name", 
					new Value( Value.STRING ), 
					true );
			inputTemplate.addValue( "Keyword", 
					new Value( Value.STRING ), 
					false );
			inputTemplate.addValue( "InfoNodes", 
					new Value( Value.COLLECTION ), 
					false );
			inputTemplate.addValue( "VisitCount", 
					new Value( Value.INTEGER ), 
					false );
			inputTemplate.addValue( "TimeCreated", 
					new Value( Value.DATETIME ), 
					false );
			inputTemplate.addValue( "LastModified", 
					new Value( Value.DATETIME ), 
					false );
			// STARS_FIELD is also added to InfoNode, so both types keep an integer under the same
			// field name.
			inputTemplate.addValue( STARS_FIELD, 
					new Value( Value.INTEGER ), 
					false );

			// These three document-level access properties are repeated with the same values on
			// InfoNode; SoftLink sets none of them.
			inputTemplate.setProperty( "UseAccessRights", 
					new Value ( true ) );
			inputTemplate.setProperty( "CreateAccessRights", 
					new Value ( "5555" ) );
			inputTemplate.setProperty( "GeneralAccessRights", 
					new Value ( "50" ) );

			// The three-argument form is field name, property name, value; here Name is sized 200
			// and Keyword 250.
			inputTemplate.setProperty( "Name",
					"Size", 
					new Value ( 200 ) );
			inputTemplate.setProperty( "Keyword",
					"Size", 
					new Value ( 250 ) );
			// EarlyLoad is set here on Keyword, VisitCount, TimeCreated and LastModified, but not
			// on Name, InfoNodes or Stars.
			inputTemplate.setProperty( "Keyword",
					"EarlyLoad", 
					new Value ( true ) );
			inputTemplate.setProperty( "VisitCount",
					"EarlyLoad", 
					new Value ( true ) );
			inputTemplate.setProperty( "TimeCreated",
					"EarlyLoad", 
					new Value ( true ) );
			inputTemplate.setProperty( "LastModified",
					"EarlyLoad", 
					new Value ( true ) );
			// Restricts the InfoNodes collection to documents of the InfoNode type, which the next
			// block defines.
			inputTemplate.setProperty( "InfoNodes", 
					"AllowedDocumentType", 
					INFONODE_DOCUMENT_TYPE );
			
			templates.add (
					new DocumentBasedTemplate ( inputTemplate, DATASTORE_NAME, true ) );
		}

		{
			// The InfoNode template sets its document-level properties before adding fields;
			// FlyerFolder is set only on this type.
			Document template = new Document ( Server.getServer() );
			template.setType( INFONODE_DOCUMENT_TYPE );

			template.setProperty( "FlyerFolder", new Value ( "/infonodes" ) );
			template.setProperty( "UseAccessRights", 
					new Value ( true ) );
			template.setProperty( "CreateAccessRights", 
					new Value ( "5555" ) );
			template.setProperty( "GeneralAccessRights", 
					new Value ( "50" ) );

			// Id is the only field in this template added with true as the third argument.
			template.addValue( "Id", 
					new Value( Value.STRING ), 
					true );
			template.addValue( "TimeCreated", 
					new Value( Value.DATETIME ), 
					false );
			template.addValue( "LastModified", 
					new Value( Value.DATETIME ), 
					false );
			template.addValue( "Keyword", 
					new Value( Value.DOCUMENT_LINK ), 
					false );
			template.addValue( "Category", 
					new Value( Value.STRING ), 
					false );	
			template.addValue( "Links", 
					new Value( Value.COLLECTION ), 
					false );
			template.addValue( STARS_FIELD, 
					new Value( Value.INTEGER ), 
					false );

			template.setProperty( "TimeCreated",
					"EarlyLoad", 
					new Value( true ) );
			template.setProperty( "LastModified",
					"EarlyLoad", 
					new Value( true ) );
			template.setProperty( "Keyword",
					"EarlyLoad", 
					new Value( true ) );
			template.setProperty( "Category",
					"EarlyLoad", 
					new Value( true ) );
			template.setProperty( STARS_FIELD,
					"EarlyLoad", 
					new Value( true ) );

			// OwnerId is added after the other fields, and its EarlyLoad property is set right
			// after it.
			template.addValue( "OwnerId",
					new Value( Value.STRING ), 
					false );

			template.setProperty( "OwnerId", 
					"EarlyLoad", 
					true );

			// The literal "Keyword" equals KEYWORD_DOCUMENT_TYPE, so this link points back to the
			// Keyword type, mirroring the InfoNodes restriction on Keyword.
			template.setProperty( "Keyword", 
					"AllowedDocumentType", 
					new Value( "Keyword" ) );

			template.setProperty( "Links", 
					"DefaultType", 
					new Value( "STRING" ) );

			template.setProperty( "Links", 
					"Size",
					new Value( "255"  ) );

			template.setProperty( "Links", 
					"LinkPreference",
					new Value( "file://"  ) );

			// The ten field names Content0 to Content9 must match the names the loop below builds
			// for sizing.
			template.addValue( "Content0", new Value ( Value.STRING ), false );
			template.addValue( "Content1", new Value ( Value.STRING ), false );
			template.addValue( "Content2", new Value ( Value.STRING ), false );
			template.addValue( "Content3", new Value ( Value.STRING ), false );
			template.addValue( "Content4", new Value ( Value.STRING ), false );
			template.addValue( "Content5", new Value ( Value.STRING ), false );
			template.addValue( "Content6", new Value ( Value.STRING ), false );
			template.addValue( "Content7", new Value ( Value.STRING ), false );
			template.addValue( "Content8", new Value ( Value.STRING ), false );
			template.addValue( "Content9", new Value ( Value.STRING ), false );

			// Id and the Keyword link are sized 100 here, while the Keyword string field of the
			// Keyword template is sized 250.
			template.setProperty( "Id", "Size", new Value ( 100 ) );
			template.setProperty( "Keyword", "Size", new Value ( 100 ) );
			// The bound 10 covers exactly the ten content fields; for example, i=3 builds
			// "Content3" and sets its size to 250.
			for ( int i=0;i<10;i++ ){
				template.setProperty( "Content" + i, "Size", new Value ( 250 ) );			
			}

			templates.add (
					new DocumentBasedTemplate ( template, DATASTORE_NAME, true ) );

		}

		{
			// SoftLink joins two documents; both Source and Target are added with true as the
			// third argument.
			Document template = new Document ( Server.getServer() );
			template.setType( SOFTLINK_DOCUMENT_TYPE );

			template.addValue( "Source", 
					new Value( Value.DOCUMENT_LINK ), 
					true );
			template.addValue( "Target", 
					new Value( Value.DOCUMENT_LINK ), 
					true );
			template.addValue( "Strength", 
					new Value( Value.FLOAT ), 
					false );
			template.addValue( "LastVisit", 
					new Value( Value.DATETIME ), 
					false );

			template.setProperty( "Strength", 
					"EarlyLoad",
					true );
			template.setProperty( "LastVisit", 
					"EarlyLoad",
					true );

			// UnspecifiedLinkType on both link fields means, unlike InfoNode's Keyword link, no
			// AllowedDocumentType limits which documents they reference.
			template.setProperty( "Source", 
					FieldProperty.UnspecifiedLinkType,
					true );
			template.setProperty( "Target", 
					FieldProperty.UnspecifiedLinkType,
					true );

			templates.add (
					new DocumentBasedTemplate ( template, DATASTORE_NAME, true ) );

		}
		
		// The caller receives the list as built; nothing here caches it.
		return templates;
	}


}
