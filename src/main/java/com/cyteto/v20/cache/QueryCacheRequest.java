package com.cyteto.v20.cache;

import com.cyteto.v20.datastore.Query;

public interface QueryCacheRequest {
	
	/**
	 * Returns the key the result set is cached under.
	 * @return Cache key
	 */
	Object getKey();
	
	/**
	 * Builds the query used to load the result set when the cache misses.
	 */
	Query createQuery();

}
