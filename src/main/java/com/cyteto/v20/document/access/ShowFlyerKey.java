/*
 * Builds the action key "ShowFlyer" under documentActions and the given document type.
 */
package com.cyteto.v20.document.access;

public class ShowFlyerKey extends DocumentActionKey {

    public static final String NAME = "ShowFlyer";
    
    public ShowFlyerKey( String documentType ) {
        super( documentType, NAME );
    }
    
}
