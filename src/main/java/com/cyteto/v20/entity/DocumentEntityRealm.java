/*
 * An entity realm that can also wrap an existing document as an entity and rebuild its database
 * storage.
 */
package com.cyteto.v20.entity;

import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

public interface DocumentEntityRealm extends EntityRealm {

    Entity create( Document document );

    Entity create( EntityType type, Document document );
    
	void recreateDatabase() throws DatastoreException;
}
