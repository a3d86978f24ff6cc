package com.cyteto.v20.util.collections;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * Iterates a list from its last element to its first. The given iterator is first wound to the end
 * of the list.
 */
public class ReverseListIterator<E> implements Iterator<E> {

	private ListIterator<E> iterator;

	public ReverseListIterator( ListIterator<E> iterator ) {
		this.iterator = iterator;
		while( iterator.hasNext() )
			iterator.next();
	}


	public boolean hasNext() {
		return iterator.hasPrevious();
	}


	public E next() {
		return iterator.previous();
	}


	public void remove() {
		iterator.remove();
	}

}
