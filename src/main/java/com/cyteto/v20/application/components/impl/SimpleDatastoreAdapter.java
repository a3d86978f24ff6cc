/*
 * Resolves a datastore by name from a DatastoreContainer on first use and caches it. reload()
 * drops the cache, so the next getDatastore call looks it up again.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.DatastoreAdapter;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;

/**
 * A datastore adapter.
 *
 */

public class SimpleDatastoreAdapter implements DatastoreAdapter, Reloadable {

	private DatastoreContainer datastores;
	private Datastore datastore;
	private String name;

	public SimpleDatastoreAdapter( DatastoreContainer datastores, String name ) {
		this.datastores = datastores;
		this.name = name;
	}

	public Datastore getDatastore() {
		// A null lookup result is not cached, so the lookup repeats on every call until it returns
		// a datastore.
		if( datastore == null ) {
			datastore = datastores.get( name );
		}
		return datastore;
	}

	public String getName() {
		return name;
	}

	public void reload() {
		datastore = null;
	}

}
