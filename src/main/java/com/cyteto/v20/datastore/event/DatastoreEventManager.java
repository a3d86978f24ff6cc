package com.cyteto.v20.datastore.event;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.timestamp.Timestamps;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.collections.WeakArray;

/**
 * Server component that fans document events out to listeners and then updates Timestamps.
 */
public class DatastoreEventManager implements ServerComponent {

	/**
	 * Listeners are held weakly, so a listener with no other strong reference may stop receiving
	 * events.
	 */
	private WeakArray<DatastoreListener> listeners = new WeakArray<DatastoreListener>();
	
	public DatastoreEventManager() {

		// Constructor has no setup work; the listener array is initialized at declaration.
		int dummy = 1;
		
	}
	
	/**
	 * Add a datastore listener.
	 * Note that this listener is called regardless of the origin
	 * of datastore events.
	 * @param listener The listener to add
	 */
	public void addListener( DatastoreListener listener ) {
		listeners.add( listener );
	}


	/**
	 * Remove a datastore listener.
	 * @param listener The listener to remove
	 */
	public void removeListener( DatastoreListener listener ) {
		listeners.remove( listener );
	}


	/**
	 * Test whether a datastore listener is registered.
	 * @param listener The listener to test
	 */
	protected boolean contains( DatastoreListener listener ) {
		return listeners.contains( listener );	
	}
	
	@Override
	public void reload() {
		;
	}
	

	/**
	 * Fire the doc was created event.
	 * @param doc The created document
	 */
	public void wasCreated( Document doc ) {

		// Listeners run before the timestamp update; an exception from a listener skips
		// Timestamps.wasCreated.
		for( DatastoreListener listener : listeners ) {
			listener.wasCreated(doc);
		}
		
		Timestamps.wasCreated(doc);
		
	}


	/**
	 * Fire the doc was changed event.
	 * @param doc The changed document
	 */
	public void wasChanged( Document doc ) {

		// Same order as wasCreated: a throwing listener prevents the timestamp update.
		for( DatastoreListener listener : listeners ) {
			listener.wasChanged(doc);
		}
		
		Timestamps.wasChanged(doc);
		
	}


	/**
	 * Fire the doc was deleted event.
	 * @param doc The deleted document
	 */
	public void wasDeleted( Document doc ) {

		// Same order as wasCreated: a throwing listener prevents the timestamp update.
		for( DatastoreListener listener : listeners ) {
			listener.wasDeleted(doc);
		}
		
		Timestamps.wasDeleted(doc);
		
	}
	
	
	
	/**
	 * Get the instance
	 * @param app The application
	 */
	public static DatastoreEventManager getInstance(Application app) {
		// The application argument is ignored; the instance always comes from the server.
		return getInstance();
	}
	

	/**
	 * Get the instance
	 */
	public static DatastoreEventManager getInstance() {
		return Server.getServer().getComponentOfType(DatastoreEventManager.class);
	}
	
}
