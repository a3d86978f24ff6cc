/*
 * Turns a DocumentLink into an Entity. It sets the access-control flag on the link, loads the
 * document for the client through the application, and has the realm wrap that document. knowsType
 * only checks whether the realm can map the link's type name.
 */
package com.cyteto.v20.entity.base;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityResolver;

public class StandardEntityResolver implements EntityResolver {

    public StandardEntityResolver( Application application, AbstractEntityRealm realm ) {

        this.application= application;
        this.realm= realm;

    }

    private Application application;

    private AbstractEntityRealm realm;

    @Override
    public Entity resolve( String clientId, DocumentLink link, boolean useAccessControl ) throws DataNotFoundException, AccessException {
        
        // Mutates the caller's link before the load, so the link keeps this flag after the call.
        link.setAccessControl( useAccessControl );

        Document document= application.getDocument( clientId, link, false );

        return realm.create( document );

    }

    @Override
    public boolean knowsType( DocumentLink link ) {

        try {

            // The result is discarded; only whether forName throws ClassNotFoundException decides
            // the answer. Any other exception propagates to the caller.
            realm.forName( link.getType() );

            return true;

        } catch ( ClassNotFoundException ex ) {

            return false;

        }

    }

}
