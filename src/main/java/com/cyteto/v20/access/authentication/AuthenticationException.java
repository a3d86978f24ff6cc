package com.cyteto.v20.access.authentication;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * An authentication exception.
 */
public class AuthenticationException extends BsmException {

    /**
     * A fixed version keeps serialized instances compatible as long as the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param    message    The localized message
     */
    public AuthenticationException ( LocalizeableObject message ) {
        super ( message );
    }

    /**
     * Construct generic exception.
     */
    public AuthenticationException () {

    }

}
