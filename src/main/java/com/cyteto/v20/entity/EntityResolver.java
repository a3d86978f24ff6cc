/*
 * Turns a document link into an entity for a given client ID; knowsType lets a caller check first
 * whether the link's type is handled.
 */
package com.cyteto.v20.entity;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DocumentLink;

public interface EntityResolver {

    Entity resolve( String clientId, DocumentLink link, boolean readOnly ) throws DataNotFoundException, AccessException;
    
    boolean knowsType( DocumentLink link ); 
    
}
