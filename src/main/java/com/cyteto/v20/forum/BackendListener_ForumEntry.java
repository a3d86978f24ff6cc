/*
 * Keeps forum topics in step with their entries. Before an entry is stored, it takes over the
 * Topic of the entry it answers. After every insert, update or delete, the topic's summary record
 * is rebuilt through ForumUtils.updateTopic. After insert and update, the display name of the
 * employee in LastModifiedBy is also copied into LastModifiedByName.
 */
package com.cyteto.v20.forum;

import com.cyteto.v20.J;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.awt.event.ActionEvent;

public class BackendListener_ForumEntry extends DefaultTemplateActionListener
{

	/**
	 * Never rejects an entry. It only copies Topic from the parent, so a reply's own Topic value
	 * is overwritten whenever its parent loads.
	 */
	@Override
	public boolean validityChecking( ActionEvent e, Document subordinate )
	{
		// Topic wird vom Eintrag geerbt, auf den geantwortet wird:
		inheritTopic( subordinate );
		return true;
	}

	public void afterInsert( ActionEvent e, Document subordinate )
	{
		updateTopic( subordinate );
		updateLastModifiedByName( subordinate );
	}
	
	public void afterUpdate( ActionEvent e, Document subordinate )
	{
		Document oldSubordinate = subordinate.getDocumentBeforeUpdate();
		updateTopic( subordinate );
		// When an entry moves, say from topic A to B, B was recomputed above and A is recomputed
		// here, which deletes A's record if no entries remain in it.
		if( !oldSubordinate.stringValue( "Topic" ).equals( subordinate.stringValue( "Topic" ) ) ) {
			ForumUtils.updateTopic( subordinate.getApplication(), oldSubordinate.stringValue( "Topic" ) );
		}
		updateLastModifiedByName( subordinate );
	}
	
	private void updateLastModifiedByName( Document subordinate )
	{
		Application application = subordinate.getApplication();
		DocumentLink employeeLink = subordinate.documentLinkValue( "LastModifiedBy" );
		if( employeeLink != null ) {
			try {
				Document employeeDocument = application.load( employeeLink );
				String name = employeeDocument.getDisplayName( false );
				// Saves only when the name differs, so an unchanged name causes no further save.
				if( !J.equal( name, subordinate.stringValue( "LastModifiedByName" ) ) ) {
					subordinate.set( "LastModifiedByName", name );
					subordinate.save( true );
				}
			}
			catch( DataNotFoundException e ) {
				// Irgendetwas ist faul!
			}
			catch( DatastoreException | ApplicationException e ) {
				// Irgendetwas ist Faul
			}
		}
	}

	public void afterDelete( ActionEvent e, Document subordinate )
	{
		updateTopic( subordinate );
	}
	
	
	private void updateTopic( Document subordinate )
	{
		ForumUtils.updateTopic( subordinate.getApplication(), subordinate.stringValue( "Topic" ) );
	}
	
	
	private void inheritTopic( Document entry )
	{
		final Application application = entry.getApplication();
		// InReplyTo holds the Id of another ForumEntry. An empty value or a parent that cannot be
		// found leaves Topic as it is.
		String inReplyToId = entry.stringValue( "InReplyTo" );
		if( J.notEmpty( inReplyToId ) ) {
			DocumentLink replyToLink = new DocumentLink( "Forum", "ForumEntry", new Value( inReplyToId ) );
			
			try {
				Document replyToDocument = application.load( replyToLink );
				entry.set( "Topic", replyToDocument.get( "Topic" ) );
			}
			catch( DataNotFoundException x ) {
				// ok. Dann eben ohne Topic
			}
		}
	}

}
