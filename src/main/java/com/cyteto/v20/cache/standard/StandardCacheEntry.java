/*
 * Serializable holder for one cached value, where isNull reports whether the held value is null.
 */
package com.cyteto.v20.cache.standard;

import com.cyteto.v20.cache.CacheEntry;

import java.io.Serializable;

public class StandardCacheEntry<T> implements CacheEntry<T>, Serializable {

	private static final long serialVersionUID = 1L;
	private T object;
	
	public StandardCacheEntry (T object) {
		this.object = object;
	}
	
	public T get() {
		return object;
	}

	public boolean isNull() {
		return object == null;
	}

}
