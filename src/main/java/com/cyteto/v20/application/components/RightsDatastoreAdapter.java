/*
 * Holds only the name of the "Rights" datastore.
 */
package com.cyteto.v20.application.components;

public interface RightsDatastoreAdapter
{
	
	static final String DATASTORE_NAME = "Rights";
	
}
