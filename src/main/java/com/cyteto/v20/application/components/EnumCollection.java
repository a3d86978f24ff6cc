/*
 * Fills a server collection with the string form of each constant of an enum. The collection takes
 * the enum's simple name unless a name is given.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.application.ServerCollectionManager;

public class EnumCollection
	extends SimpleServerCollection
{
	
	private static final long serialVersionUID = 1L;


	public EnumCollection( ServerCollectionManager serverCollectionManager,
			String collectionName, 
			Class<? extends Enum<?>> enumType )
	{
		super( collectionName );
		
		for ( Object value : enumType.getEnumConstants() )
		{
			// Adding "" + value stores each constant's toString, in declaration order.
			add( "" + value );
		}
	}
	
	
	public EnumCollection(
			ServerCollectionManager serverCollectionManager,
			Class<? extends Enum<?>> enumType )
	{
		this( serverCollectionManager, enumType.getSimpleName(), enumType );
	}

}
