/*
 * Builds the action key "ShowCut" under documentActions and the given document type.
 */
package com.cyteto.v20.document.access;

public class ShowCutKey extends DocumentActionKey {

    public static final String NAME = "ShowCut";
    
    public ShowCutKey( String documentType ) {
        super( documentType, NAME );
    }
    
}
