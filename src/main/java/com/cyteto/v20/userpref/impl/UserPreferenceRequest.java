/*
 * Describes the cached lookup of one user's preference documents for one name: getKey gives the
 * cache key and createQuery the query to run for it. The query filters UserPref documents by the
 * user's client id, integer user id and name, and sorts on Index.
 */
package com.cyteto.v20.userpref.impl;

import com.cyteto.v20.access.User;
import com.cyteto.v20.cache.QueryCacheRequest;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleCompoundKey;

/******************************************************************************
 * Query for the preference entries of a user with a given name, sorted by
 * field Index.
 */

public class UserPreferenceRequest implements QueryCacheRequest {

	private User user;
	private String name;
	private SimpleCompoundKey key;



    public UserPreferenceRequest( User user, String name ) {
        
    	this.user = user;
    	this.name = name;
    	
    	// Client id, user id and name together form the key, so each name a user has gets its own
    	// cache entry.
    	key = new SimpleCompoundKey( user.getClientId(), user.getId(), name );
    }
	
	

	@Override
	public Object getKey() {

		return key;
	}



	@Override
	public Query createQuery() {

		Query query = Query.create( false, PreferenceDocumentFields.DOCUMENT_TYPE );
		SQLDatastore.loadAll( query );
		query.setClientId( user.getClientId() );
		// The id is compared as an int, the same form in which PreferenceDocument.add stores
		// UserId.
		query.add( PreferenceDocumentFields.USERID_FIELD, "=", new Value( user.getId().intValue() ) );
		query.add( PreferenceDocumentFields.NAME_FIELD, "=", new Value( name ) );
		query.sort( PreferenceDocumentFields.INDEX_FIELD, true );
		
		return query;
	}

}
