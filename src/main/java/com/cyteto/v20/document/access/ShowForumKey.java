/*
 * Builds the action key "ShowForum" under documentActions and the given document type.
 */
package com.cyteto.v20.document.access;

public class ShowForumKey extends DocumentActionKey {

    public static final String NAME = "ShowForum";
    
    public ShowForumKey( String documentType ) {
        super( documentType, NAME );
    }
    
}
