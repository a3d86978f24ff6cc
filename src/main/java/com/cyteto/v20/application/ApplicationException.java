/*
 * Exception type whose constructors pass straight through to BaseException. The String form wraps
 * the text in a LocalizedString, with null as the first argument, so plain text is carried as a
 * localizeable message.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

public class ApplicationException extends BaseException {

    private static final long serialVersionUID = 1L;

    public ApplicationException() {
        super();
    }

    public ApplicationException( LocalizeableObject message ) {
        super( message );
    }

    public ApplicationException( Throwable rootCause ) {
        super( rootCause );
    }

    public ApplicationException( Throwable rootCause, LocalizeableObject message ) {
        super( rootCause, message );
    }

    public ApplicationException( String message ) {
        super( new LocalizedString( null, message ) );
    }

}
