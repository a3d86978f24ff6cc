package com.cyteto.v20.util.collections;

import java.util.ArrayList;

/**
 * Implementation of the {@link Queue} interface which is also
 * subclassing ArrayList.
 * 
 */
public class ArrayListQueue<E> extends ArrayList<E> implements Queue<E> {

	private static final long serialVersionUID = 1L;

	
	/**
	 * Appends to the tail, and get takes from the head, giving FIFO order.
	 */
	@Override
	public void put( E object ) {
		add( object );
	}

	
	@Override
	public E get() {
		// Removing index 0 of an ArrayList shifts every remaining element, so each take costs
		// linear time. Taking from an empty queue throws IndexOutOfBoundsException.
		return remove( 0 );
	}
	
	
	@Override
	public E peek() {
		return get( 0 );
	}

}
