package com.cyteto.v20.document;

/**
 * Exception thrown if you try to access a Document field that is not
 * already loaded.
 */
public class EarlyLoadException extends Exception {

    public EarlyLoadException() {
        super();
    }

    /**
     * The message holds the name of the field that was accessed.
     */
    public EarlyLoadException( final String fieldName ) {
        super( fieldName );
    }
}
