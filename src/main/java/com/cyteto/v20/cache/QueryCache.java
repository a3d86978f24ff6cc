package com.cyteto.v20.cache;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.CollectionDocument;

/**
 * Cache collection documents for use of application queries and convenience finder functions.
 * The terms are cached in a soft reference cache and can be uncached without further notice.
 *
 */
public interface QueryCache {
	
	/**
	 * Give a query request and try to load the result set from the cache.
	 * @param request Requested documents
	 * @param datastore If datastore is not null, it will be used to load the requested documents if cache fails
	 * @return Loaded documents or null
	 */
	CollectionDocument get( QueryCacheRequest request, Datastore datastore );
	/**
	 * Stores a result set under the request's key.
	 */
	void put( QueryCacheRequest request, CollectionDocument list );

}
