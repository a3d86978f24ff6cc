/*
 * Caches named server query results for one application in front of a QueryManager, keyed by the
 * query name plus the early-load field list. get drops a cached hit when the manager reports the
 * query changed for this client id, and fetches a fresh result from the manager on a miss. Results
 * of context-sensitive queries are never stored. Non-null results are handed back as a new
 * CollectionDocument built from the fetched or cached one.
 */
package com.cyteto.v20.cache.standard;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.ApplicationQueryCache;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.collections.Cache;
import com.cyteto.v20.util.collections.MemoryCache;

public class StandardApplicationQueryCache implements ApplicationQueryCache, ApplicationComponent {

	private Application application;
	private QueryManager serverQueryManager;

	private Cache<SimpleCompoundKey, CollectionDocument> cache = new MemoryCache<SimpleCompoundKey, CollectionDocument> (0);


	private String clientId;

	public StandardApplicationQueryCache (Application application, QueryManager serverQueryManager) {
		this.application = application;
		this.serverQueryManager = serverQueryManager;
		this.clientId = application.getClientId();
	}

	public CollectionDocument get (String name, boolean forceReload, Document context) {
		return get (name, forceReload, null, true, context);
	}
	
	public CollectionDocument get (String name, boolean forceReload, String earlyLoadFields, boolean useCaching, Document context) {
		// Setting this system property to "1" turns every call into a forced reload, which evicts
		// the entry before fetching again.
		if (System.getProperty ("bsm.query.cache.deactivated", "0").equals ("1")) {
			forceReload = true;
		}
		CollectionDocument result = null;
		if (useCaching) {
			SimpleCompoundKey key = new SimpleCompoundKey (name, earlyLoadFields);
			if (forceReload) {
				cache.remove (key);
			} else {
				result = cache.get (key);
				if (result != null) {
					if (serverQueryManager.hasChanged (clientId, name)) {
						result = null;
					}
				}
			}
			if (result == null) {
				result = serverQueryManager.getServerQueryResult (application, name, forceReload, earlyLoadFields, useCaching, context, this);
				if (result != null) {
					Query query = serverQueryManager.getQuery (clientId, name);
					// A query the manager does not know, or one that is not context sensitive, is
					// stored; context-sensitive results are fetched again on each call.
					if (query == null || !query.isContextSensitive()) {
						cache.put (key, result);
					}
				}
			}
		} else {
			result = serverQueryManager.getServerQueryResult (application, name, forceReload, earlyLoadFields, useCaching, context, this);
		}
	    return result == null ? null : new CollectionDocument(result);
	}


	/**
	 * The key must match the name and earlyLoadFields pair used in get, null included, to remove
	 * that entry.
	 */
	public void uncache (String name, String earlyLoadFields) {
		SimpleCompoundKey key = new SimpleCompoundKey (name, earlyLoadFields);
		cache.remove (key);
	}
	
}
