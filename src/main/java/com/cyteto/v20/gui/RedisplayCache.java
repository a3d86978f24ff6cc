/*
 * Caches query results by name and documents by link, in two maps, for reuse when views are
 * redisplayed. get returns null for anything that was never put, and put replaces any earlier
 * entry under the same key.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import java.util.HashMap;
import java.util.Map;

/**
 *   Handles cache when re-displaying views and re-executing queries.
 *
 */
public class RedisplayCache {

	
	private Map<String, CollectionDocument> queryResultCache;
	private Map<DocumentLink, Document> documentCache;
	
	
	
	
	public RedisplayCache() {
		queryResultCache = new HashMap<String, CollectionDocument>();
		documentCache = new HashMap<DocumentLink, Document>();
	}
	
	
	
	
	
	public CollectionDocument getQueryResult( String name ) {
		return queryResultCache.get ( name );
	}
	
	
	
	
	
	public void putQueryResult ( String name, CollectionDocument queryResult ) {
		queryResultCache.put ( name, queryResult );
	}
	
	
	
	
	
	public Document getDocument ( DocumentLink link ) {
		return documentCache.get ( link );
	}
	
	
	
	
	
	public void putDocument ( DocumentLink link, Document document ) {
		documentCache.put ( link, document );
	}
	
	
	
	
	
	/**
	 * Returns whatever instance the application holds for this type. This method never creates
	 * one.
	 */
	public static RedisplayCache getInstance ( Application application ) {
		return application.getComponentOfType( RedisplayCache.class );
	}	
}
