/*
 * An application-level collection that registers itself in the given CollectionManager under its
 * name when it is built; reload does nothing.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.datastore.CollectionManager;

public class SimpleApplicationCollection
	extends ReloadableCollection
	implements RegisteredCollection, ApplicationComponent
{
	
	private String collectionName;


	public SimpleApplicationCollection( CollectionManager collectionManager,
			String collectionName )
	{
		// The name is stored before put, because the manager then receives this object and
		// getCollectionName reads the field.
		this.collectionName = collectionName;
		collectionManager.put( collectionName, this );
	}
	

	public void reload()
	{
		// Empty so far
	}


	public String getCollectionName()
	{
		return collectionName;
	}

}
