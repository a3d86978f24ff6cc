package com.cyteto.v20.util.collections;

/**
 * Dependency relation between two objects.
 *
 * @param <T>
 */
public interface Dependency<T> {

	
	/**
	 * Returns whether a depends on b.
	 */
	boolean depends( T a, T b);
}
