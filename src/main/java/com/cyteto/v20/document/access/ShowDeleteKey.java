/*
 * Builds the action key "ShowDelete" under documentActions and the given document type.
 */
package com.cyteto.v20.document.access;

public class ShowDeleteKey extends DocumentActionKey {

    public static final String NAME = "ShowDelete";
    
    public ShowDeleteKey( String documentType ) {
        super( documentType, NAME );
    }
    
}
