/*
 * Wraps an ArrayList and forwards each StrictList call to it. Order, indexing and bounds therefore
 * follow ArrayList: get, remove and add at an index throw IndexOutOfBoundsException for an index
 * out of range, and duplicates and nulls are kept as given.
 */
package com.cyteto.v20.util.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of a {@link StrictList} using Java's {@link ArrayList}.
 * 
 * 
 * @param <E>
 */
public class StrictArrayList<E> implements StrictList<E>, Serializable {

	private static final long serialVersionUID = 1L;

	
	/**
	 * Created with the object and never replaced, so the list that nonstrict hands out stays the
	 * one in use.
	 */
	private List<E> list = new ArrayList<E>();
	
	
	public void add( E element ) {
		list.add( element );
	}
	
	
	public void add( int index, E element ) {
		list.add( index, element );
	}
	
	
	public E get( int index ) {
		return list.get( index );
	}
	
	
	public Iterator<E> iterator() {
		return list.iterator();
	}

	
	public int size() {
		return list.size();
	}
	
	
	public void clear() {
		list.clear();
	}

	
	public E remove( int index ) {
		return list.remove( index );
	}
	
	
	/**
	 * Returns the backing list itself, so changes to it change this list.
	 */
	public List<E> nonstrict() {
		return list;
	}
	
	
	public void addAll( Collection<E> collection ) {
		list.addAll( collection );
	}


	/**
	 * Goes through the other list's nonstrict view, so for a StrictArrayList the elements are
	 * taken straight from its backing list and added in its order.
	 */
	public void addAll( StrictList<E> strictList ) {
		addAll( strictList.nonstrict() );
	}
	
	
	public boolean contains( E element ) {
		return list.contains( element );
	}


	@Override
	public String toString() {
		return list.toString();
	}

}
