package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Insert of a Document failed because a Document with the same key was already in the datastore.
 */
public class DuplicateKeyException extends DatastoreException {

    /**
     * Uses the default localized message and no root cause.
     */
    public DuplicateKeyException( Document document ) {

        this( document, null );

    }

    public DuplicateKeyException( LocalizedString message ) {

        super( message );

    }

    /**
     * The document is accepted but not passed to the superclass.
     */
    public DuplicateKeyException( Document document, Throwable rootCause ) {

        this( document, rootCause, new LocalizedString( "Error", "Document with the same key is already stored in the datastore" ) );

    }

    public DuplicateKeyException( Document document, Throwable rootCause, LocalizedString message ) {

        super( rootCause, message );

    }

}
