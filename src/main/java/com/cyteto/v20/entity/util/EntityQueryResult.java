/*
 * Collects query results as entities: the datastore calls iterate once per matching document, the
 * realm turns each document into an entity, and the entity is appended to this list.
 */
package com.cyteto.v20.entity.util;

import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.DocumentEntityRealm;
import com.cyteto.v20.entity.Entity;

import java.util.ArrayList;

public class EntityQueryResult extends ArrayList<Entity> implements QueryIterator {

	private static final long serialVersionUID = 1L;

	private DocumentEntityRealm realm;
	
	public EntityQueryResult( DocumentEntityRealm realm ) {
		this.realm = realm;
	}

	@Override
	public boolean iterate( Document document, boolean useAccessControl ) {
		add( realm.create( document ) );
		// Returning true lets the query go on, so every matching document is collected.
		return true;
	}

}
