package com.cyteto.v20.util.collections;

import java.util.Collection;

/**
 * A List that can be accessed by numeric index and keys.
 * <p>
 * Suitable Implementations are:
 * <ul>
 * 	<li>com.cyteto.v20.util.collections.ArrayIndexedKeyedList
 * </ul>
 * 
 *
 * @param <K>
 * @param <V>
 */
public interface KeyedList<K, V> {

	/**
	 * @return Number of elements in this list
	 */
	int size();


	/**
	 * Add an element to the end of this list.
	 * 
	 * @param key
	 * @param value
	 */
	void add( K key, V value );


	/**
	 * Insert an element
	 * 
	 * @param index
	 * @param key
	 * @param value
	 */
	void insert( int index, K key, V value );


	/**
	 * Remove an element by index
	 * 
	 * @param index
	 * @return The value at that index
	 */
	V remove( int index );


	/**
	 * Remove by key
	 * 
	 * @param key
	 * @return The value or null
	 */
	Object remove( K key );


	/**
	 * Move an element from one to another index
	 * 
	 * @param source
	 * @param target
	 */
	void move( int source, int target );


	/**
	 * Move an element from one to a location <em>before</em> another index
	 * 
	 * @param source
	 * @param target
	 */
	void moveTo( int source, int target );


	/**
	 * The index ranges from 0 to size()-1.
	 */
	V get( int index );


	V get( K key );


	/**
	 * @param key
	 * @return The index, or -1
	 */
	int getIndex( K key );


	/**
	 * Returns the key stored at that position.
	 */
	K getKey( int index );


	/**
	 * True only while the key has an entry.
	 */
	boolean containsKey( K key );


	/**
	 * @return Collection of all keys
	 */
	Collection<K> keys();
}
