/*
 * Supplies the single document template for the Likes datastore. It describes a Like document with
 * an auto-numbered string Id, a User link limited to Rights.User documents and a Document link
 * field, with access rights switched off.
 */
package com.cyteto.v20.likes;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;

import java.util.ArrayList;
import java.util.Collection;

public class LikesTemplates extends TemplateFactory {
	
	public LikesTemplates() {
		super( "Likes" );
	}
	
	public Collection< DocumentTemplate > create() {

		Collection< DocumentTemplate > templates = new ArrayList< DocumentTemplate >();

		Document template = new Document( Server.getServer() );
		template.setType( "Like" );
		template.setProperty( "UseAccessRights", new Value( false ));
		template.addValue( "Id", Value.STRING, true );
		template.setProperty( "Id", "Size", 50 );
		template.setProperty( "Id", "AutoNumber", "$UID" );
		template.setProperty( "Id", "AutoNumberAfterCreate", true );
		// User and Document are the fields that AllLikes and MyLikes query on. Cleaner also loads
		// both fields to find likes that are no longer valid.
		template.addValue( "User", Value.DOCUMENT_LINK, false );
		template.setProperty( "User", FieldProperty.AllowedDocumentType, "Rights.User" );
		template.addValue( "Document", Value.DOCUMENT_LINK, false );
		template.setProperty( "Document", FieldProperty.UnspecifiedLinkType, "1" );

		templates.add( new DocumentBasedTemplate( template, "Likes", true ));

		return templates;
	}

}
