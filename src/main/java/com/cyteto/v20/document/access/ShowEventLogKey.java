/*
 * Builds the action key "ShowEventLog" under documentActions and the given document type.
 */
package com.cyteto.v20.document.access;

public class ShowEventLogKey extends DocumentActionKey {

    public static final String NAME = "ShowEventLog";
    
    public ShowEventLogKey( String documentType ) {
        super( documentType, NAME );
    }
    
}
