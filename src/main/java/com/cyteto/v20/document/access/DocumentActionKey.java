/*
 * Builds the key for one action of one document type under documentActions → type. The first
 * constructor reuses an existing type key, and the second builds that key from the type name; both
 * give the same path.
 */
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class DocumentActionKey extends SimpleKey {

    public DocumentActionKey( DocumentActionsKey parent, String actionName ) {
        super( parent, actionName, new LocalizedString( "Action", actionName ) );
    }
    
    public DocumentActionKey( String documentType, String actionName ) {
        super( 
                new DocumentActionsKey( documentType ),
                actionName, new LocalizedString( "Action", actionName ) );
    }

}
