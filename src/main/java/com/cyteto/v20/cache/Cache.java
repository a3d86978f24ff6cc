/*
 * Declares a generic key-value cache with lookup, insertion, removal and clearing.
 */
package com.cyteto.v20.cache;

public interface Cache<K,V> {
	
	public V get( K key );
	public void put( K key, V value );
	public V remove( K key );
	public void clear();
	
}
