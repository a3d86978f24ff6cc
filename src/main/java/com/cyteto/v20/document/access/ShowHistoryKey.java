/*
 * Builds the action key "ShowHistory" under documentActions and the given document type.
 */
package com.cyteto.v20.document.access;

public class ShowHistoryKey extends DocumentActionKey {

    public static final String NAME = "ShowHistory";

    public ShowHistoryKey( String documentType ) {
        super( documentType, NAME );
    }

}
