/*
 * Helpers for the forum listener and views: rebuilding a topic's summary from its entries, finding
 * a topic by title, a one-time REST setup, opening the forum for a document, and collecting every
 * reply below an entry.
 */
package com.cyteto.v20.forum;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.rest.RestUtils;
import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.List;

public class ForumUtils {

	/**
	 * Guarded by ensureRestability(), which is synchronized, so the check runs once.
	 */
	private static boolean restPropertiesChecked;


	/**
	 * Counts the ForumEntry documents with this Topic and keeps the Id, text and author name of
	 * the one with the latest LastModified. For example, entries stamped 10:00 and 10:05 give Size
	 * 2 and the 10:05 entry's Id; on equal times the first one met stays.
	 */
	public static void updateTopic( Application application, String topicName )
	{
		Document topic = getTopicByTitle( application, topicName );

		Query query = Query.create( false, "ForumEntry" );
		query.add( Query.exp( "Topic", Comparator.Type.Equal, new Value( topicName ) ) );
		SQLDatastore.loadAll( query );
		
		int size = 0;
		DateTime lastModified = null;
		String lastId = null;
		String lastText = null;
		String lastModifiedByName = null;
		
		CollectionDocument entries = application.perform( query, Forum.MODULE_NAME );

		for( Document entry : entries ) {
			++size;
			DateTime lastEntryModified = entry.dateTimeValue( "LastModified" );
			if( lastModified == null || lastModified.compareTo( lastEntryModified ) < 0 ) {
				lastId = entry.stringValue( "Id" );
				lastText = entry.stringValue( "Text" );
				lastModified = lastEntryModified;
				lastModifiedByName = entry.stringValue( "LastModifiedByName" );
			}
		}

		// Failures of delete and save are logged, not thrown, so the listener hook that called
		// this still returns normally.
		if( size == 0 ) {
			// alle Eintr‰ge sind weg -> Thema abr‰umen:
			if( topic != null ) {
				try {
					topic.delete( "Shredder" );
				}
				catch( Exception ex ) {
					application.log( ex );
				}
			}
		} 
		else {
			
			if( topic == null ) {
				topic = application.create( Forum.MODULE_NAME, "Topic" );
				topic.setValue( "Title", topicName );
			}
			
			topic.setValue( "Size", size );
			if( lastText != null ) {
				// Cut to fit LastEntryText; a 300-character text keeps its first 255 characters.
				if( lastText.length() > 255 ) {
					lastText = lastText.substring( 0, 255 );
				}
				topic.setValue( "LastEntry", lastId );
				topic.setValue( "LastEntryText", lastText );
				topic.set( "LastModifiedByName", lastModifiedByName );
			}
			
			try {
				topic.save( true );
			}
			catch( Exception ex ) {
				application.log( ex );
			}
			
		}
		
		
	}
	
	
	public static Document getTopicByTitle( Application application, String topicTitle )
	{
		Query query = Query.create( false, "Topic" );
		query.add( Query.exp( "Title", Comparator.Type.Equal, new Value( topicTitle ) ) );
		SQLDatastore.loadAll( query );
		CollectionDocument topics = application.perform( query, Forum.MODULE_NAME );
		// Null means the title has no Topic record yet.
		if( topics.getDocumentCount() > 0 ) {
			return topics.getDocument( 0 );
		}
		return null;
	}
	
	
	/**
	 * The flag is set before the REST call, so the setup is not repeated even if that call throws.
	 */
	public static synchronized void ensureRestability()
	{
		if( !restPropertiesChecked ) {
			restPropertiesChecked = true;
			RestUtils.ensureRestability( Forum.MODULE_NAME );
		}
	}

	
	public static void openForum( View view ) throws Exception {
		
		Application application = view.getApplication();
		Document document = view.getDocument();
		
		// Does nothing unless the forum module exists and gui5() is true; otherwise opens the app
		// at a fragment holding the link to the view's document.
		if( application.hasModule( "Forum" ) && application.gui5() ) {
			application.performAction( 
					"ref:app!forum"
						+ "#/link/" + document.createDocumentLink() );
		}
		
	}
	
	
	public static List<String> findChildEntries( Application application, String parentId ) {
		List<String> result = new ArrayList<>();
		findChildEntries( application, parentId, result );
		return result;
	}
	
	
	/**
	 * Depth-first: each reply is added before its own replies, so child A with reply B gives [A,
	 * B]. The parentId itself is never added, and an entry with no replies yields an empty list.
	 */
	private static void findChildEntries( Application application, String parentId, List<String> result ) {
		Query query = Query.create( true, "ForumEntry" );
		query.add( Query.exp( "InReplyTo", Comparator.Type.Equal, new Value( parentId ) ) );
		CollectionDocument entries = application.perform( query, Forum.MODULE_NAME );
		
		for( Document entry : entries ) {
			String entryId = entry.getId().toString();
			result.add( entryId );
			findChildEntries( application, entryId, result );
		}
	}
	
}
