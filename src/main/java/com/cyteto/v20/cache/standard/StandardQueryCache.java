package com.cyteto.v20.cache.standard;

import com.cyteto.v20.cache.QueryCache;
import com.cyteto.v20.cache.QueryCacheRequest;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.util.collections.SoftHashMap;

import java.util.Map;

public class StandardQueryCache implements QueryCache {

	/**
	 * Access to this map is guarded by synchronizing on the map itself.
	 */
	private Map<Object, CollectionDocument> cache = new SoftHashMap<Object, CollectionDocument> ();
	
	public CollectionDocument get (QueryCacheRequest request, Datastore datastore) {
	    Object key = request.getKey();
	    CollectionDocument result = null;
	    // The lock is held only for the map access, so two threads missing the same key may both
	    // run the query and the later put wins.
	    synchronized (cache) {
	    	result = cache.get (key);
	    }
	    if (result == null) {
	    	Query query = request.createQuery();
	    	// A freshly queried result is stored through put, which keeps an unlinked copy, and is
	    	// then returned linked again, like a hit.
	    	result = datastore.query (query);
	    	put (request, result);
	    }
	    // A new CollectionDocument is built from the result, and it and its non-null documents
	    // are linked to the caller's datastore, since put unlinks the documents it shares.
	    result = new CollectionDocument (result);
	    for (int i = 0; i < result.getDocumentCount(); i ++) {
	    	if (result.getDocument (i) != null) {
	    		result.getDocument (i).link (datastore);
	    	}
	    }
	    result.link (datastore);
	    return result;
	}

	
	public void put (QueryCacheRequest request, CollectionDocument result) {
    	// The stored entry is built as a new CollectionDocument whose documents are unlinked from
    	// any datastore; get links them again on retrieval.
    	result = new CollectionDocument (result);
    	for (int i = 0; i < result.getDocumentCount(); i ++) {
    		if (result.getDocument (i) != null) {
    			result.getDocument (i).unlink();
    		}
    	}
    	result.unlink();
	    synchronized (cache) {
	    	cache.put (request.getKey(), result);
	    }
	}
	
}
