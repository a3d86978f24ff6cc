/*
 * Builds the key for one field of a document type under that type's fieldActions node; it is the
 * parent of the field's action keys.
 */
package com.cyteto.v20.document.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class DocumentFieldActionsKey extends SimpleKey {

    public DocumentFieldActionsKey( String documentType, String fieldName ) {
        super( 
                new DocumentFieldActionsBaseKey( documentType ),
                fieldName, new LocalizedString( "Document", fieldName ) );
    }
    
}
