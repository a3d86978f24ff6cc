/*
 * Builds the action key "ShowNew" under documentActions and the given document type.
 */
package com.cyteto.v20.document.access;

public class ShowNewKey extends DocumentActionKey {

    public static final String NAME = "ShowNew";
    
    public ShowNewKey( String documentType ) {
        super( documentType, NAME );
    }
    
}
