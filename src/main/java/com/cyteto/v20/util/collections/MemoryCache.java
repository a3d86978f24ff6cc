package com.cyteto.v20.util.collections;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of a memory based cache using soft references for
 * an unlimited amount of entries and hard references for a fixed size.
 * When the fixed size is reached, further entries are held by soft
 * references.
 * 
 * 
 * @param <K>
 * @param <V>
 */
public class MemoryCache<K, V> implements Cache<K, V> {

    /**
     * Maximum number of entries held by hard references. Entries beyond this count go into the
     * soft map.
     */
    private int fixedSize;

    
    public MemoryCache( int fixedSize ) {
        this.fixedSize = fixedSize;
    }


    private Map<K, V> fixed = new HashMap<K, V>();
    private Map<K, V> soft = new SoftHashMap<K, V>();


    @Override
	public synchronized void clear() {

        fixed.clear();
        soft.clear();
    }


    @Override
	public synchronized boolean containsKey( K key ) {

        return fixed.containsKey( key ) || soft.containsKey( key );
    }


    @Override
	public synchronized V get( K key ) {

        if( fixed.containsKey( key ) ) {
            return fixed.get( key );
        } else {
            return soft.get( key );
        }
    }


    @Override
	public synchronized void put( K key, V value ) {

        // Once the hard map is full, new keys go to the soft map even if the key is already in the
        // hard map; the hard copy is removed so only one copy exists.
        if( fixed.size() < fixedSize ) {
            soft.remove( key );  // to avoid duplicates in the keys!
            fixed.put( key, value );
        } else {
            fixed.remove( key );
            // A null value is not stored in the soft map; putting null simply deletes the key
            // there.
            if (value == null) {
            	soft.remove( key );
            } else {
                soft.put( key, value );
            }
        }
    }


    @Override
	public synchronized int size() {

        return fixed.size() + soft.size();
    }


	/**
	 * Synchronized like the other methods, so it does not run concurrently with changes to the
	 * maps.
	 */
	@Override
	public synchronized Set<K> keySet() {
		Set<K> result = new HashSet<K>();
		result.addAll( fixed.keySet() );
		result.addAll( soft.keySet() );
		return result; 
	}


	/**
	 * A key is removed from the hard map if present, otherwise from the soft
	 * map.
	 */
	@Override
	public synchronized V remove( K key ) {
		if( fixed.containsKey(key) ) {
			return fixed.remove(key);
		} else {
			return soft.remove(key);
		}
	}


	/**
	 * Clear the soft cache only.
	 */
	public synchronized void clearSoft() {
		soft.clear();
	}
}
