/*
 * Hands out a new MemorySensitiveCache typed to the caller's key and value types.
 */
package com.cyteto.v20.cache;

public class CacheFactory {
	
	@SuppressWarnings("unchecked")
	public static <T extends Object, V extends Object> Cache<T, V> createSimpleMemorySensitiveCache() {
		return new MemorySensitiveCache<T, V>();
	}

}
