package com.cyteto.v20.application.components;

/**
 * A collection which must be registered by
 * the collection's initialization. Registered
 * collections are available in BSM frontend
 * and must be implemented in an adapter for
 * full functionality.
 */
public interface RegisteredCollection
{

	/**
	 * The name under which this collection is registered and shown.
	 */
	String getCollectionName();
	
}
