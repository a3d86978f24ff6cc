/*
 * Wraps a HashSet behind the StrictSet interface and passes every call on to it.
 */
package com.cyteto.v20.util.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of a {@link StrictSet} using Java's {@link HashSet}.
 * 
 * 
 * @param <E>
 */
public class StrictHashSet<E> implements StrictSet<E>, Serializable {

	private static final long serialVersionUID = 1L;

	
    private Set<E> set = new HashSet<E>();
    
    
    public void add( E element ) {
    	set.add( element );
    }
    
    
    public void clear() {
    	set.clear();
    }
    
    
    public boolean contains( E element ) {
    	return set.contains( element );
    }
    
    
    public Iterator<E> iterator() {
    	return set.iterator();
    }
    
    
    public boolean remove( E element ) {
    	return set.remove( element );
    }
    
    
    public int size() {
    	return set.size();
    }
    
    
    /**
     * Returns the backing set itself, so changes made through it show up in this set.
     */
    public Set<E> nonstrict() {
    	return set;
    }


	@Override
	public void addAll( Collection<E> collection ) {
		set.addAll( collection );
	}


	/**
	 * Adds the other set's elements through its nonstrict set.
	 */
	public void addAll(StrictSet<E> other) {
		addAll( other.nonstrict() );
	}


	@Override
	public String toString() {
		return set.toString();
	}	

}
