package com.cyteto.v20.util.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.map.ReferenceMap;

/**
 * Map containing entries which can be bound to a life time. When the
 * lifetime object is garbage collected then the entry is removed
 * automatically.
 * <p>
 * This class does not implement the {@link Map} interface because
 * addditional information is returned.
 * <p>
 * To keep lifetimeObject from being garbage collected make sure that
 * it does not reference the given entry.
 * 
 * 
 * @param <T>
 */
public class LifetimeMap<T> implements Iterable<T> {

	
	/**
	 * Static counter, so ids are unique across all maps within one JVM; the first id is 1.
	 */
	private static AtomicLong sequence = new AtomicLong();
	
	
	private static class LifetimeKey {
		
		/**
		 * Identity is the id, not the entry, so adding the same entry twice gives two separate
		 * keys.
		 */
		Long id = sequence.incrementAndGet();
		Object entry;
		
		public LifetimeKey( Object entry ) {
			this.entry = entry;
		}
		
		@Override
		public boolean equals( Object o ) {
			if( o instanceof LifetimeKey ) {
				// Compares the boxed Long objects by reference. This matches only for the
				// identical key object, or for small ids that Long caching makes share one
				// instance.
				return id == ((LifetimeKey)o).id;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return id.hashCode();
		}
	}
	
	
	/**
	 * Values (the lifetime objects) are weakly held; when a lifetime is collected, its entry
	 * disappears from the map.
	 */
	private Map<LifetimeKey, Object> map 
	    = new ReferenceMap( ReferenceMap.HARD, ReferenceMap.WEAK );
	
	
	/**
	 * @param lifetime
	 * @param entry
	 * @return the id of the entry for modifications
	 */
    public long add(T entry, Object lifetime) {
		LifetimeKey key = new LifetimeKey( entry );
		map.put( key, lifetime );
		return key.id;
	}
	
	
	@Override
	public Iterator<T> iterator() {
		return new EntryIterator( map.keySet().iterator() );
	}
	
	
	/**
	 * Linear scan over all keys; returns null if the entry is unknown or already collected.
	 */
	public T find( long id ) {
		for( LifetimeKey key : map.keySet() ) {
			if( key.id == id ) {
				return (T)key.entry;
			}
		}
		return null;
	}

	
	public int size() {
		return map.size();
	}
	
	
	public Iterable<T> findForLifetime( Object lifetime ) {
		
		List<T> result = new ArrayList<T>();
		
		for( Map.Entry<LifetimeKey, Object> entry : map.entrySet() ) {
			// Matches the lifetime by identity, not by equals.
			if( entry.getValue() == lifetime ) {
				result.add( (T)entry.getKey().entry );
			}
		}
		
		return result;
	}
	
	
	private class EntryIterator implements Iterator<T> {
		
		
		private Iterator<LifetimeKey> iterator;
		
		
		public EntryIterator( Iterator<LifetimeKey> iterator ) {
			this.iterator = iterator;
		}
		

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		
		@Override
		public T next() {
			return (T)iterator.next().entry;
		}

		
		@Override
		public void remove() {
			iterator.remove();
		}
	}


	/**
	 * Matches the entry by identity; returns -1 when it is absent.
	 */
	public long find( T entry ) {
		for( LifetimeKey key : map.keySet() ) {
			if( key.entry == entry ) {
				return key.id;
			}
		}
		return -1;
	}


	public Object getLifetime( long id ) {
		for( LifetimeKey key : map.keySet() ) {
			if( key.id == id ) {
				return map.get(key);
			}
		}
		return null;
	}


	/**
	 * Removes only the first key holding this exact entry object.
	 */
	public void remove( T entry ) {
		LifetimeKey found = null;
		for( LifetimeKey key : map.keySet() ) {
			if( key.entry == entry ) {
				found = key;
				break;
			}
		}
		if( found != null ) {
			map.remove( found );
		}
	}
}
