/*
 * Tracks what the current user of one application has liked. It builds a link to the user's
 * Rights.User document from the application's user id. It loads the links of all liked documents
 * with one query into a softly referenced cache, and answers size and hasLike from that list. like
 * and unlike write or delete Like documents, then clear the local cache and tell AllLikes to
 * recount the affected document.
 */
package com.cyteto.v20.likes;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;

public class MyLikes implements ApplicationComponent {

	private Application application;
	private AllLikes likesManager;
	private DocumentLink linkToMe;

	// Use SoftReference to allow unused data to be garbage collected
	private SoftReference< Collection< DocumentLink > > cache = null;
	
	public static MyLikes getInstance( Application application ) {
		return application.getComponentOfType( MyLikes.class );
	}

	public MyLikes( Application application, AllLikes likesManager ) {
		this.application = application;
		this.likesManager = likesManager;
		// Built once per component. It is the value written into each new Like's User field and
		// matched by both queries.
		this.linkToMe =
			new DocumentLink( "Rights", "User", new Value( application.getUserId() ));
	}
	
	public Collection< DocumentLink > getLikes() {
		Collection< DocumentLink > result = null;
		// The cache is null before the first load and after dirty or reload. get returns null once
		// the list has been reclaimed. In all three cases the likes are queried again.
		if( cache != null )
			result = cache.get();
		if( result == null ) {
			Query query = Query.create( false, "Like" );
			query.add( Query.exp( "User", "=", new Value( linkToMe )));
			Collector collector = new Collector();
			application.getDatastore( "Likes" ).query( query, collector );
			result = collector.collection;
			cache = new SoftReference< Collection< DocumentLink > >( result );
		}
		return result;
	}
	
	public int size() {
		return getLikes().size();
	}
	
	public boolean hasLike( DocumentLink documentLink ) {
		// Compared against the cleaned links that Collector stored, using DocumentLink equality.
		return getLikes().contains( documentLink );
	}
	
	public void like( DocumentLink documentLink ) {
		// Liking a document that is already liked does nothing, provided the cached list is
		// current.
		if( hasLike( documentLink ))
			return;
		Document like = application.create( "Likes", "Like" );
		like.setValue( "User", linkToMe );
		like.setValue( "Document", documentLink );
		try {
			// A failed save is only logged. Both caches are still dirtied, so the next read shows
			// what was actually stored.
			like.save( false );
		}
		catch( Exception ex ) {
			BsmLogger.log( ex );
		}
		dirty();
		likesManager.dirty( application.getClientId(), documentLink );
	}
	
	public void unlike( DocumentLink documentLink ) {
		// Reuses the per-document query from AllLikes and adds this user. Every Like this user
		// holds for the document is deleted, duplicates included.
		Query query = AllLikes.createQuery( application.getClientId(), documentLink );
		query.add( Query.exp( "User", "=", new Value( linkToMe )));
		application.getDatastore( "Likes" ).query( query, new Deleter() );
		dirty();
		likesManager.dirty( application.getClientId(), documentLink );
	}

	private void dirty() {
		cache = null;
	}

	class Collector implements QueryIterator {
		Collection< DocumentLink > collection = new ArrayList< DocumentLink >();
		public boolean iterate( Document document, boolean useAccessControl ) {
			collection.add( document.documentLinkValue( "Document" ).clean() );
			return true;
		}
	}

	class Deleter implements QueryIterator {
		/**
		 * A like that is already gone raises DataNotFoundException, which is ignored; other
		 * failures are logged. Every document returns true.
		 */
		public boolean iterate( Document document, boolean useAccessControl ) {
			try {
				document.delete( true, true, "Shredder" );
			}
			catch( DataNotFoundException ex ) {
				// Do nothing
			}
			catch( Exception ex ) {
				BsmLogger.log( ex );
			}
			return true;
		}
	}

	public void reload() {
		cache = null;
	}

}
