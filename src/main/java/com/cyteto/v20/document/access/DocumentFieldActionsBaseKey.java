/*
 * Groups the field-action keys of one document type under a fixed child named "fieldActions" of
 * that type's actions key.
 */
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class DocumentFieldActionsBaseKey extends SimpleKey {
    
    private static final String NAME = "fieldActions";

    public DocumentFieldActionsBaseKey( String documentType ) {
        super( 
                new DocumentActionsKey( documentType ), NAME,
                new LocalizedString( "CLS", NAME ) );
    }    
    
}
