package com.cyteto.v20.util.collections;

import java.util.Set;

/**
 * Interface for a cache.
 * 
 * @param <K>
 * @param <V>
 */
public interface Cache<K,V> {
	
	int size();
	
	void clear();

	/**
	 * Implementations may drop entries later, so get can return null after a put.
	 */
	void put( K key, V value );
	
	boolean containsKey( K key );
	
	V get( K key );
	
	V remove( K key );

	Set<K> keySet();
}
