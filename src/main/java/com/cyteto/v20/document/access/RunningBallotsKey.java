/*
 * Builds the action key "RunningBallots" under documentActions and the given document type.
 */
package com.cyteto.v20.document.access;

public class RunningBallotsKey extends DocumentActionKey {

    public static final String NAME = "RunningBallots";
    
    public RunningBallotsKey( String documentType ) {
        super( documentType, NAME );
    }
    
}
