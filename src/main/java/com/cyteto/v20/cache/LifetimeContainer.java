/*
 * Declares a store handing out numeric ids for items, found later by id.
 */
package com.cyteto.v20.cache;

public interface LifetimeContainer<T> {
	
	public long add( T item );
	public T find( long id );

}
