/*
 * Wraps a HashMap and forwards each StrictMap call to it. keySet, values and entrySet return the
 * HashMap's live views, so removing through them changes this map. get gives null both for a
 * missing key and for a key mapped to null; containsKey tells them apart.
 */
package com.cyteto.v20.util.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of a {@link StrictMap} using Java's {@link HashMap}.
 * 
 * 
 * @param <K>
 * @param <V>
 */
public class StrictHashMap<K,V> implements StrictMap<K,V>, Serializable {

	private static final long serialVersionUID = 1L;

	
	private Map<K,V> map = new HashMap<K,V>();
	
	
	public StrictHashMap() {
	}
	
	
	/**
	 * putAll copies the other map's current entries through its nonstrict view, so later puts on
	 * either map do not show in the other.
	 */
	public StrictHashMap( StrictMap<K,V> other ) {
		putAll( other );
	}
	
	
	/**
	 * An existing entry for the key is overwritten, and its old value is not returned.
	 */
	public void put( K key, V value ) {
		map.put( key, value );
	}
	
	
	public V get( K key ) {
		return map.get( key );
	}
	
	
	public boolean containsKey( K key ) {
		return map.containsKey( key );
	}
	
	
	public Set<K> keySet() {
		return map.keySet();
	}
	
	
	public Collection<V> values() {
		return map.values();
	}
	
	
	public Set<Map.Entry<K,V>> entrySet() {
		return map.entrySet();
	}
	
	
	public int size() {
		return map.size();
	}

	
	public void clear() {
		map.clear();
	}

	
	public V remove( K key ) {
		return map.remove( key );
	}
	
	
	/**
	 * Returns the backing map itself, so changes to it change this map.
	 */
	public Map<K,V> nonstrict() {
		return map;
	}
	
	
	public void putAll( Map<K,V> other ) {
		map.putAll( other );
	}
	
	
	/**
	 * Entries of the other map replace entries here with an equal key.
	 */
	public void putAll( StrictMap<K,V> other ) {
		putAll( other.nonstrict() );
	}


	@Override
	public String toString() {
		return map.toString();
	}

}
