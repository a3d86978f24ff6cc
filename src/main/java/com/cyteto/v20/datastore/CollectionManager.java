package com.cyteto.v20.datastore;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to load and store collections.
 */
public class CollectionManager implements ApplicationComponent, Serializable {


	private static final long serialVersionUID = 1L;
	private Application application;
	private Map<String,ValueList> collections = new HashMap<String,ValueList>();
	private static final String KEY = "bsm.CollectionCache";


	public CollectionManager( Application application ) {
		this.application = application;
	}


	/**
	 * @see getCollection
	 */
	public ValueList get( String name ) {
		return getCollection( name );
	}


	/**
	 * @see getCollection
	 */
	public ValueList get( String name, Document document ) {
		return getCollection( name, document, null );
	}


	/**
	 * @see getCollection
	 */
	public ValueList getCollection( String name ) {
		return getCollection( name, null, null );
	}


	/**
	 * Returns a collection with the given name.
	 * 
	 * @param name name of the collection to return
	 * @param document This is needed for 'bshclass:' and 'pico:' collections. If
	 * null, the current document of the application is used.
	 * @param view The current view, if any. Needed for caching.
	 * 
	 * @return the collection with the name. If no such collection exists, a new,
	 * empty collection with the name is created and its reference stored in this
	 * CollectionManager.
	 */
	public ValueList getCollection( String name, Document document, View view ) {
		ValueList collection = null;

		// context sensitive collections (requiring document and view)
		String collectionKey = name;
		// Collections named "bshclass:" or "pico:" depend on their document, so the cache key gets
		// that document's link appended. If no document is available at all, the plain name is
		// used as the key.
		if ( name.startsWith( "bshclass:" ) || name.startsWith( "pico:" ) ) {
			if ( document == null ) document = application.getCurrentDocument();
			if ( document != null ) {
				collectionKey = collectionKey + ":" + document.createDocumentLink();
			}
		}

		// 1. is the collection in transaction cache?
		Map<String,ValueList> collectionCache = (Map<String,ValueList>)application.currentTransaction().get( application, KEY );
		if ( collectionCache != null ) {
			collection = collectionCache.get( collectionKey );
		}

		// 2. is the collection in view cache?
		if ( collection == null && view != null  ) {
			collectionCache = (Map<String,ValueList>)view.getData( KEY );
			if ( collectionCache != null ) {
				collection = collectionCache.get( collectionKey );
			}
		}

		// 3. is the collection in the application cache?
		if ( collection == null ) {
			// This lookup and the server lookup below use the plain name, not the
			// document-qualified key. Context-sensitive collections never reach these caches
			// through putInCache, because it is always called with contextSensitive set to true.
			collection = collections.get( name );
		}

		// 4. is the collection in the server collection manager?
		if ( collection == null ) {
			collection = Server.getServerCollectionManager().getCollection( application.getClientId(), name );
			// A collection fetched from the server manager is sorted again each time it is fetched
			// here.
			if ( collection != null ) collection.sort( application );
		}

		if ( collection == null && name.startsWith( "bshclass:" ) ) {
			// set up the Collection from a BeanShell Class
			String fileName = J.after( name, "bshclass:" ).trim();
			fileName = Fullname.fullname( "scripts/" + fileName );
			ContextParameters context = null;
			if ( document != null && document.getApplication() != null ) {
				context = new ContextParameters( document );
			}
			else {
				context = new ContextParameters( application );
			}
			context.setView( view );

			try {
				BshUtils.runAsClass( new File( fileName ), context );
				collection = context.getResultCollection();
			}
			catch ( Exception ex ) {
				// A failing script does not abort the lookup. The result falls back to an empty
				// list, which is cached like a normal result.
				BSM.fatal( ex, "Error performing collection script: " + fileName );
			}

			if ( collection == null ) {
				collection = new ValueList();
			}

			Lifetime lifetime = context.getLifetime();
			// A null lifetime caches nothing, so the script runs again on the next call.
			putInCache( collectionKey, collection, lifetime, view, true );
			return collection;
		}
		else if ( collection == null && name.startsWith( "pico:" ) ) {
			String className = J.after( name, "pico:" ).trim();
			Lifetime lifetime = null;
			try {
				// Only ClassNotFoundException is caught. A component that is not a
				// CollectionFactory throws ClassCastException out of this method.
				CollectionFactory collectionFactory = (CollectionFactory)application.getComponentOfName( className );
				collection = collectionFactory.createCollection( document, view );
				lifetime = collectionFactory.getLifetime();
			}
			catch ( ClassNotFoundException ex ) {
				application.log( ex );
			}

			if ( collection == null ) {
				collection = new ValueList();
			}

			putInCache( collectionKey, collection, lifetime, view, true );
			// Callers get a copy of the factory result, unlike the bshclass branch, which returns
			// the cached instance itself.
			return new ValueList( collection );
		}
		else if ( collection == null ) {
			// Unknown plain names get an empty collection that is stored under the name, so later
			// calls return the same instance.
			collection = new ValueList( application );
			collections.put( name, collection );
		}

		return collection;
	}


	/**
	 * Adds the collection in the correct cache. Context sensitive collections
	 * are not placed in the session or runtime cache.
	 */
	private void putInCache( String name, ValueList collection, Lifetime lifetime, View view, boolean contextSensitive ) {

		// A View lifetime with no view is downgraded to Transaction, so the view cache is only
		// touched when a view exists.
		if ( lifetime == Lifetime.View && view == null ) lifetime = Lifetime.Transaction;

		if ( lifetime == Lifetime.Transaction ) {
			Map<String,ValueList> collectionCache = (Map<String,ValueList>)application.currentTransaction().get( application, KEY );
			if ( collectionCache == null ) {
				collectionCache = new HashMap<String,ValueList>();
				application.currentTransaction().put( application, KEY, collectionCache );
			}
			collectionCache.put( name, collection );
		}
		else if ( lifetime == Lifetime.View ) {
			Map<String,ValueList> collectionCache = (Map<String,ValueList>)view.getData( KEY );
			if ( collectionCache == null ) {
				collectionCache = new HashMap<String,ValueList>();
				view.putData( KEY, collectionCache );
			}
			collectionCache.put( name, collection );
		}
		else if ( lifetime == Lifetime.Session ) {
			// Context-sensitive collections with a Session or Runtime lifetime are not stored
			// anywhere. They are rebuilt on every lookup.
			if ( !contextSensitive ) {
				// this collection is placed in the application cache
				collections.put( name, collection );
			}
		}
		else if ( lifetime == Lifetime.Runtime ) {
			if ( !contextSensitive ) {
				Server.getServerCollectionManager().setCollection( application.getClientId(), name, collection );
			}
		}

		if ( lifetime != null ) {
			// notify the collection of its lifetime
			collection.setLifetime( lifetime );
		}
	}


	/**
	 * @see setCollection
	 */
	public void put( String name, ValueList collection ) {
		setCollection( name, collection );
	}


	/**
	 * Sets a collection with the given name.
	 * 
	 * @param name name of the collection
	 * @param collection the collection
	 */
	public void setCollection( String name, ValueList collection ) {
		// An existing collection with the same name is replaced. A null collection is stored and
		// later treated as absent by getCollection.
		collections.put( name, collection );
	}


	/**
	 * Removes the collection with the given name. If no such collection exists,
	 * calling this method has no effect.
	 * 
	 * @param name name of the collection to remove
	 */
	public void remove( String name ) {
		collections.remove( name );
	}


	/**
	 * @return true, if the collection exists in this manager.
	 */
	public boolean has( String name ) {
		if ( collections.containsKey( name ) ) return true;
		// This check looks only at the application and server collections, not at the transaction
		// or view caches.
		if ( Server.getServerCollectionManager().has( application.getClientId(), name ) ) return true;
		return false;
	}

}
