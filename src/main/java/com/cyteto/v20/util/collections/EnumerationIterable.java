package com.cyteto.v20.util.collections;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Every iterator wraps the same enumeration, so elements consumed by one iteration are gone for later
 * ones.
 */
public class EnumerationIterable<T> implements Iterable<T> {

	private Enumeration<T> enumeration;

	public EnumerationIterable( Enumeration<T> enumeration ) {
		this.enumeration = enumeration;
	}


	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			public boolean hasNext() {
				return enumeration.hasMoreElements();
			}
			public T next() {
				return enumeration.nextElement();
			}
		};
	}

}
