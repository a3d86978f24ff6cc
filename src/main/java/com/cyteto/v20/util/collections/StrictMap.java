/*
 * Declares a typed map contract with the usual map operations, a nonstrict method returning a
 * plain java.util.Map, and putAll from either a Map or another StrictMap.
 */
package com.cyteto.v20.util.collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Strictly typed map.
 * 
 * 
 * @param <K>
 * @param <V>
 */
public interface StrictMap<K,V> {

	public void put( K key, V value );
	
	public V get( K key );
	
	public boolean containsKey( K key );
	
	public Set<K> keySet();
	
	public Collection<V> values();
	
	public Set<Map.Entry<K,V>> entrySet();
	
	public int size();

	public void clear();

	public V remove( K key );
	
	public Map<K,V> nonstrict();
	
	public void putAll( Map<K,V> map );
	
	public void putAll( StrictMap<K,V> map );
	
}
