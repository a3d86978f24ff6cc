/*
 * Adds to Datastore a deleteAll that takes one SingleQuery and returns a long.
 */
package com.cyteto.v20.datastore;

public interface Datastore2 extends Datastore {
	
	public long deleteAll( SingleQuery query ) throws DatastoreException;

}
