/*
 * A named server collection that adds itself to a ServerCollectionManager when it is built; reload
 * does nothing.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.impl.ReloadableCollection;

public class SimpleServerCollection
	extends ReloadableCollection
	implements RegisteredCollection
{

	private static final long serialVersionUID = 1L;


	private String collectionName;


	public SimpleServerCollection(
			ServerCollectionManager serverCollectionManager,
			String collectionName )
	{
		this.collectionName = collectionName;
		// A null manager is allowed; the collection is then built but not registered with any
		// manager.
		if ( serverCollectionManager != null )
		{
			serverCollectionManager.setCollection( collectionName, this );
		}
	}
	

	public SimpleServerCollection( String collectionName )
	{
		// The one-argument form registers with the ServerCollectionManager.getInstance()
		// singleton, which is how EnumCollection gets registered.
		this( ServerCollectionManager.getInstance(), collectionName );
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
