/*
 * Appends values to a list and remembers, for each key, the position where its value was added, so
 * indexOf answers without a scan.
 */
package com.cyteto.v20.util.collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IndexedList<K, V> {
	
	
	private List<V> list = new ArrayList<V>();
	private Map<K, Integer> map = new HashMap<K, Integer>();
	
	
	/**
	 * A repeated key is mapped to the newest position, while its older value stays in the list.
	 */
	public void add( K k, V v ) {
		
		list.add( v );
		map.put( k, list.size()-1);

    }

	
    public int size() { 
    	return list.size();
    }
    
    
    public int indexOf( K k ) {
    	Integer i = map.get( k );
    	if( i == null ) {
    		return -1;
    	}
    	return i;
    }

    
    public V get( int index ) {
    	return list.get(index);
    }
    
    
    public Iterator<V> iterator() {
    	return list.iterator();
    }
    
    
    public String toString() {
    	return list.toString();
    }
}
