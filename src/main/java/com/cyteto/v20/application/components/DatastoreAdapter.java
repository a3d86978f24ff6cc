/*
 * Pairs a name with a Datastore and exposes both through getters.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.datastore.Datastore;

public interface DatastoreAdapter
{
	
	String getName();
	

	Datastore getDatastore();

}
