/*
 * Builds the key for one document type under documentActions; it is the parent of that type's
 * action and field-action keys.
 */
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class DocumentActionsKey extends SimpleKey {

    public DocumentActionsKey( String documentType ) {
        super( DocumentAcl.DOCUMENT_ACTIONS,
                documentType, new LocalizedString( "Document", documentType ) );
    }
    
}
