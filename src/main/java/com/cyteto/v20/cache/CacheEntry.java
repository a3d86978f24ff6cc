/*
 * Declares a holder of one cached value with a null check.
 */
package com.cyteto.v20.cache;

public interface CacheEntry<T> {
	
	public T get();
	public boolean isNull();

}
