/*
 * Keeps two parallel lists, one of keys and one of values, whose positions match, plus a hash map
 * from each key to its position, so lookups by key need no scan. Subclasses supply both list
 * implementations through the create methods, which the constructor calls. Every change that
 * shifts positions rebuilds the whole index map, which costs time proportional to the size.
 * Appending a new key only adds one map entry.
 */
package com.cyteto.v20.util.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keyed list keeping a map from keys to their list indexes.
 * 
 * @param <K>
 * @param <V>
 */
public abstract class AbstractIndexedKeyedList<K, V> implements KeyedList<K, V> {

	private List<V> values;
	private List<K> keys;


	/**
	 * The factory methods run here, before any subclass field initialisers have run.
	 */
	public AbstractIndexedKeyedList() {
		
		keys = createKeyList();
		values = createValueList();
	}
	
	
	private Map<K, Integer> indexes = new HashMap<K, Integer>();


	@Override
	public int size() {
		return values.size();
	}


	protected abstract List<K> createKeyList();

	
	protected abstract List<V> createValueList();

	
	@Override
	public void add( K key, V value ) {
		
		// A key that is already present is taken out of its old position and the pair is appended,
		// so add moves an existing key to the end with the new value.
		Integer oldIndex = indexes.get(key);
		
		if( oldIndex != null ) {
			int i = oldIndex;
			values.remove(i);
			keys.remove(i);
			rebuildIndexes();
		}
		
		values.add( value );
		keys.add( key );

		indexes.put(key, new Integer( values.size()-1));
	}


	@Override
	public void insert( int index, K key, V value ) {
		
		Integer oldIndex = indexes.get(key);
		
		// The old entry is removed before inserting, so index counts positions in the shortened
		// list; with keys [a,b,c], insert(2, a, v) gives [b,c,a].
		if( oldIndex != null ) {
			int i = oldIndex;
			values.remove(i);
			keys.remove(i);
		}
		
		values.add( index, value );
		keys.add( index, key );
		
		rebuildIndexes();
	}


	@Override
	public V remove( int index ) {
		V removed = values.remove(index);
		keys.remove( index );
		rebuildIndexes();
		return removed;
	}


	@Override
	public V remove( K key ) {
		
		Integer index = indexes.remove(key);
		if(  index == null ) {
			return null;
		}
		int i = index;
		keys.remove( i );
		V removed = values.remove( i );
		rebuildIndexes();
		return removed;
	}


	@Override
	public void move( int source, int target ) {
		
		K key = keys.remove( source );
		V value = values.remove( source );
		
		// Removing source shifts later positions down by one, so target is reduced to land before
		// the element that was originally at target; move(0,3) on [a,b,c,d] gives [b,c,a,d].
		if( target > source ) {
			target--;
		}
		
		keys.add( target, key );
		values.add( target, value );
		rebuildIndexes();
	}


	@Override
	public void moveTo( int source, int target ) {
		
		// Adding one for a forward move cancels the decrement in move, so the element ends at
		// target itself; moveTo(0,2) on [a,b,c,d] gives [b,c,a,d].
		if( target > source ) {
			move( source, target+1 );
		} else {
			move( source, target );
		}
	}


	@Override
	public V get( int index ) {
		return values.get(index);
	}


	@Override
	public V get( K key ) {
		
		Integer index = indexes.get(key);
		if(  index == null ) {
			return null;
		} else {
			return values.get(index);
		}
	}


	@Override
	public int getIndex( Object key ) {
		
		Integer index = indexes.get(key);
		if( index == null ) {
			return -1;
		}
		return index;
	}


	@Override
	public K getKey( int index ) {
		return keys.get(index);
	}


	public boolean containsKey( Object key ) {
		return indexes.containsKey(key);
	}


	private void rebuildIndexes() {
		
		indexes.clear();
		
		for( int i = 0; i < keys.size(); i++ ) {
			indexes.put( keys.get(i), new Integer(i) );
		}
	}

	
	/**
	 * Returns the live key list rather than a copy.
	 */
	@Override
	public Collection<K> keys() {
		return keys;
	}

}
