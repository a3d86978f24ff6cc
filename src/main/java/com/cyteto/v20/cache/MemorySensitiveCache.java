package com.cyteto.v20.cache;

import com.cyteto.v20.util.collections.SoftHashMap;

import java.util.Map;

/**
 * Cache holding its values by soft references: the garbage collector drops entries when memory
 * runs short, so get may return null for a key that was put.
 */
public class MemorySensitiveCache<K,V> implements Cache<K,V> {

	private Map<K,V> map = new SoftHashMap<K,V>();


	public synchronized V get( K key ) {
		return map.get( key );
	}


	public synchronized void put( K key, V value ) {
		map.put( key, value );
	}


	public synchronized V remove( K key ) {
		return map.remove( key );
	}


	public synchronized void clear() {
		map.clear();
	}


	public synchronized int size() {
		return map.size();
	}

}
