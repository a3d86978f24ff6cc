/*
 * Builds the two document templates of the Forum datastore: ForumEntry for single entries and
 * Topic for one summary record per topic title. Both share access rights, auto-numbered string Ids
 * and LastModified/LastModifiedBy fields. Only ForumEntry is wired to BackendListener_ForumEntry,
 * whose hooks keep Topic records filled from ForumEntry data. Field sizes here bound what
 * ForumUtils writes, such as the 255-character preview.
 */
package com.cyteto.v20.forum;

import com.cyteto.bsm.api.document.DocumentProperty;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

public class ForumTemplates extends TemplateFactory {

	/**
	 * The datastore name equals the module id, so these templates belong to the datastore that
	 * ForumDatastoreConfiguration names "Forum".
	 */
	public static final String DATASTORE_NAME = Forum.APPLICATION_ID;

	public ForumTemplates() {
		super( DATASTORE_NAME );
	}

	@Override
	public Collection<DocumentTemplate> create() {
		Collection<DocumentTemplate> templates = new ArrayList<DocumentTemplate>();
		Document d;

		d = new Document( Server.getServer() );
		d.setType( "ForumEntry" );
		d.setProperty( "UseAccessRights", new Value( true ) );
		d.setProperty( "CreateAccessRights", 
				new CreateAccessRights( Access.ALL_RIGHTS, 
						Access.READ, 
						Access.READ, 
						Access.READ ).toString() );
		d.setProperty( "GeneralAccessRights", 
				new GeneralAccessRights( 
						Access.ALL_RIGHTS, 
						Access.READ ).toString() );
		// Points the document's last-modified properties at the LastModified and LastModifiedBy
		// fields declared below; the listener reads LastModifiedBy to fill LastModifiedByName.
		d.setProperty( DocumentProperty.LastModified, "LastModified" );
		d.setProperty( DocumentProperty.LastModifiedBy, "LastModifiedBy" );
		// The listener is given by class name, and each hook string names an action event routed
		// to it. ValidityChecking, AfterInsert, AfterUpdate and AfterDelete reach the methods that
		// keep Topic records current.
		d.setProperty( DocumentProperty.DocumentActionListener, BackendListener_ForumEntry.class.getName() );
		d.setProperty( DocumentProperty.ValidityChecking, "actionEvent:ValidityChecking" );
		d.setProperty( DocumentProperty.AfterInsert, "actionEvent:AfterInsert" );
		d.setProperty( DocumentProperty.AfterUpdate, "actionEvent:AfterUpdate" );
		d.setProperty( DocumentProperty.AfterDelete, "actionEvent:AfterDelete" );
		
		d.setProperty( DocumentProperty.BeforeInsert, "actionEvent:BeforeInsert" );
		d.setProperty( DocumentProperty.BeforeUpdate, "actionEvent:BeforeUpdate" );
		d.setProperty( DocumentProperty.BeforeDelete, "actionEvent:BeforeDelete" );

		// A 50-character string numbered by the "$UID" rule after creation. InReplyTo has the same
		// size because it stores another entry's Id.
		d.addValue( "Id", Value.STRING, true );
		d.setProperty( "Id", "Size", 50 );
		d.setProperty( "Id", "AutoNumber", "$UID" );
		d.setProperty( "Id", "AutoNumberAfterCreate", true );
		
		d.addValue( "InReplyTo", Value.STRING, false );
		d.setProperty( "InReplyTo", "Size", 50 );

		// Topic holds the title text, not a link: entries and Topic records are matched by equal
		// text against Topic.Title, up to 255 characters.
		d.addValue( "Topic", Value.STRING, false );
		d.setProperty( "Topic", "Size", 255 );
		d.setProperty( "Topic", "TextRows", 1 );
		d.setProperty( "Topic", "TextColumns", 60 );
		d.setProperty( "Topic", "Null", false );

		d.addValue( "Text", new Value( Value.STRING ), false );
		d.setProperty( "Text", "Size", 4000 );
		d.setProperty( "Text", "TextRows", 30 );
		d.setProperty( "Text", "TextColumns", 100 );
		d.setProperty( "Text", "Null", false );

		d.addValue( "LastModified", new Value( Value.DATETIME ), false );
		d.addValue( "LastModifiedBy", new Value( Value.DOCUMENT_LINK ), false );
		d.setProperty( "LastModifiedBy",  FieldProperty.AllowedDocumentType, "Employee" );
		d.addValue( "LastModifiedByName", new Value( Value.STRING ), false );
		d.setProperty( "LastModifiedByName", FieldProperty.Size, 255 );

		d.addValue( "Links", Value.COLLECTION, false );
		d.setProperty( "Links", "DefaultType", "STRING" );
		
		templates.add( new DocumentBasedTemplate( d, DATASTORE_NAME, true ) );
		
		// Topic records have no listener; ForumUtils.updateTopic creates, updates and deletes
		// them.
		d = new Document( Server.getServer() );
		d.setType( "Topic" );
		d.setProperty( "UseAccessRights", new Value( true ) );
		d.setProperty( "CreateAccessRights", 
				new CreateAccessRights( Access.ALL_RIGHTS, 
						Access.READ, 
						Access.READ, 
						Access.READ ).toString() );
		d.setProperty( "GeneralAccessRights", 
				new GeneralAccessRights( 
						Access.ALL_RIGHTS, 
						Access.READ ).toString() );
		d.setProperty( DocumentProperty.LastModified, "LastModified" );
		d.setProperty( DocumentProperty.LastModifiedBy, "LastModifiedBy" );
		d.addValue( "Id", Value.STRING, true );
		d.setProperty( "Id", "Size", 50 );
		d.setProperty( "Id", "AutoNumber", "$UID" );
		d.setProperty( "Id", "AutoNumberAfterCreate", true );
		d.addValue( "Title", Value.STRING, false );
		d.setProperty( "Title", "Size", 255 );
		// Title is unique, which lets getTopicByTitle take its first match as the only one.
		d.setProperty( "Title", "Unique", true );
		// Size is the number of entries with this title, recomputed on every entry change.
		d.addValue( "Size", new Value( Value.INTEGER ), false );
		d.addValue( "LastModified", new Value( Value.DATETIME ), false );
		d.addValue( "LastModifiedBy", new Value( Value.DOCUMENT_LINK ), false );
		d.setProperty( "LastModifiedBy",  FieldProperty.AllowedDocumentType, "Employee" );
		d.addValue( "LastModifiedByName", new Value( Value.STRING ), false );
		d.setProperty( "LastModifiedByName", FieldProperty.Size, 255 );

		// LastEntry stores the newest entry's Id, hence the same 50-character size as Id.
		// LastEntryText keeps at most 255 characters, the length ForumUtils cuts the text to.
		d.addValue( "LastEntry", new Value( Value.STRING ), false );
		d.setProperty( "LastEntry", "Size", 50 );
		d.addValue( "LastEntryText", new Value( Value.STRING ), false );
		d.setProperty( "LastEntryText", "Size", 255 );
		d.setProperty( "LastEntryText", "TextRows", 5 ); 
		d.setProperty( "LastEntryText", "TextColumns", 100 );
		templates.add( new DocumentBasedTemplate( d, DATASTORE_NAME, true ) );

		return templates;
	}


}
