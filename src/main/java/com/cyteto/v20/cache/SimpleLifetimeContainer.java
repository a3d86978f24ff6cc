/*
 * Stores items in a HashMap under ids from an atomic counter, so the first id is 1 and each add
 * gets a new one; find returns null for an unknown id.
 */
package com.cyteto.v20.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SimpleLifetimeContainer<T> implements LifetimeContainer<T> {
	
	private Map<Long,T> items = new HashMap<Long,T>();
	private AtomicLong ids = new AtomicLong();
	
	public long add( T item ) {
		long id = ids.incrementAndGet();
		items.put( id, item );
		return id;
	}
	
	
	public T find( long id ) {
		return items.get( id );
	}

}
