/*
 * Declares a cache of query results held as collection documents, with two lookup forms and
 * removal of entries by key and type.
 */
package com.cyteto.v20.cache;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

public interface ApplicationQueryCache {
	
	void uncache( String key, String type );
	CollectionDocument get( String name, boolean recursively, Document query );
	CollectionDocument get( String query, boolean allowAlwaysCacheAttribute, String includeRules, boolean replacePlaceholders, Document documentData );

}
