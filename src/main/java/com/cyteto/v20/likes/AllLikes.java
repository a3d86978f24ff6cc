/*
 * Counts likes per client and document for the whole server. Each count is cached, keyed by client
 * id and document link, and taken from a query on the Likes datastore built by createQuery.
 * MyLikes, Cleaner and AsyncLikeDeleter call dirty after likes change, so the next getLikes
 * recounts. As a datastore listener, it handles documents deleted from a likable datastore: it
 * fixes their count at zero and queues every like that points to them on AsyncLikeDeleter. cleanup
 * scans the likes of all clients and queues each like whose user or liked document can no longer
 * be loaded.
 */
package com.cyteto.v20.likes;

import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cache.Cache;
import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.MultiClientDocumentKey;
import com.cyteto.v20.multiclient.impl.AllClients;

import java.util.HashSet;
import java.util.Set;

public class AllLikes implements ServerComponent, DatastoreListener {

	private ComponentApplication application;
	/**
	 * Memory-sensitive cache of counts. A missing entry only costs a recount in getLikes.
	 */
	private Cache< MultiClientDocumentKey, Integer > cache =
		new MemorySensitiveCache< MultiClientDocumentKey, Integer >();

	/**
	 * Names of datastores whose deletions trigger like clean-up in wasDeleted. It is public,
	 * mutable and initially holds only Default.
	 */
	public static Set< String > likableDatastores = new HashSet< String >();
	static {
		likableDatastores.add( "Default" );
	}

	public static AllLikes getInstance() {
		return Server.getServer().getComponentOfType( AllLikes.class );
	}

	public AllLikes() {
		application = new ComponentApplication( "0" );
		// Every instance registers itself as a listener during construction.
		DatastoreEventManager.getInstance().addListener( this );
	}

	/**
	 * Returns the number of likes for the given document.
	 */
	public int getLikes( String clientId, DocumentLink link ) {
		MultiClientDocumentKey key = new MultiClientDocumentKey( clientId, link );
		Integer count = cache.get( key );
		// On a miss the count is queried and stored. Concurrent misses for the same key may each
		// query, which only repeats the work.
		if( count == null ) {
			count = count( key );
			cache.put( key, count );
		}
		return count;
	}

	/**
	 * Counts the number of likes for the given document.
	 */
	private Integer count( MultiClientDocumentKey key ) {
		Query query = createQuery( key.getClientId(), key.getDocumentLink() );
		return application.getDatastore( "Likes" ).countResults( query );
	}

	@Override
	public void reload() {
		// Drops every cached count, so each document is recounted on its next lookup.
		cache.clear();
	}

	@Override
	public void wasCreated( Document document ) {
		// Don't care
	}

	@Override
	public void wasChanged( Document document ) {
		// Don't care
	}

	@Override
	public void wasDeleted( Document document ) {
		if( likableDatastores.contains( document.getDatastoreName() )) {
			MultiClientDocumentKey key = new MultiClientDocumentKey( document );
			// The count is set to 0 rather than removed, because the likes are deleted later on
			// another thread. A recount made now would still find them. AsyncLikeDeleter dirties
			// the key once each like is actually gone.
			cache.put( key, 0 );
			// Delete all likes for the given document
			Query query = createQuery( document.getClientId(), document.createDocumentLink() );
			AsyncLikeDeleter asyncDelete = AsyncLikeDeleter.getInstance();
			// Each matching like is queued rather than deleted here, which keeps this event
			// callback short.
			for( Document likeDocument : application.perform( query ))
				asyncDelete.deleteLater( likeDocument );
		}
	}

	public void dirty( String clientId, DocumentLink documentLink ) {
		MultiClientDocumentKey key = new MultiClientDocumentKey( clientId, documentLink );
		cache.remove( key );
	}

	/**
	 * Selects Like documents in the Likes datastore for one client whose Document field equals the
	 * given link. MyLikes.unlike adds a User condition on top of this.
	 */
	public static Query createQuery( String clientId, DocumentLink documentLink ) {
		Query query = Query.create( false, "Like" );
		query.setDatastore( "Likes" );
		query.setClientId( clientId );
		query.add( "Document", "=", new Value( documentLink ));
		return query;
	}

	/**
	 * Delete all dead likes.
	 */
	public void cleanup() {
		Query query = Query.create( false, "Like" );
		// Grants access to all clients, so a single pass covers the likes of every client.
		query.setClientAccess( AllClients.ALL_CLIENTS );
		application.getDatastore( "Likes" ).query( query, new Cleaner( AsyncLikeDeleter.getInstance() ));
	}

	/**
	 * Loads the user first and checks the liked document only if the user still exists. A like
	 * that fails either load is queued for deletion and the count for its document is marked
	 * dirty. Every document returns true.
	 */
	class Cleaner implements QueryIterator {

		private AsyncLikeDeleter asyncDelete;

		public Cleaner( AsyncLikeDeleter asyncDelete ) {
			this.asyncDelete = asyncDelete;
		}

		@Override
		public boolean iterate( Document document, boolean useAccessControl ) {
			DocumentLink userLink = document.documentLinkValue( "User" );
			DocumentLink documentLink = document.documentLinkValue( "Document" );
			boolean deleteLike = false;
			try {
				application.load( userLink );
			}
			catch( DataNotFoundException ex ) {
				deleteLike = true;
			}
			if( !deleteLike ) {
				try {
					application.load( documentLink );
				}
				catch( DataNotFoundException ex ) {
					deleteLike = true;
				}
			}
			if( deleteLike ) {
				asyncDelete.deleteLater( document );
				dirty( document.getClientId(), documentLink );
			}
			return true;
		}

	}

}
