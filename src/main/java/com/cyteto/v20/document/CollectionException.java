/*
 * Checked exception, with or without a message, for collection-related failures.
 */
package com.cyteto.v20.document;

public class CollectionException extends Exception {
    
    public CollectionException() {
    }
    
    public CollectionException( String message ) {
        super( message );
    }    
}
