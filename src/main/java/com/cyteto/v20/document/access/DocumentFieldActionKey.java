/*
 * Builds the key for one action on one field, with the path documentActions → type → fieldActions
 * → field → action.
 */
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class DocumentFieldActionKey extends SimpleKey {

    public DocumentFieldActionKey( String documentType, String fieldName, 
            String actionName ) {
        super( 
                new DocumentFieldActionsKey( documentType, fieldName ), 
                actionName, new LocalizedString( "Action", actionName ) );
    }

}
