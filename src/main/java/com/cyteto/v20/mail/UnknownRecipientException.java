/*
 * Carries the recipient that could not be resolved, both in a localized message, where
 * String.valueOf fills $0 so a null recipient reads "null", and through getRecipient.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

/**
 * No address could be found for the given recipient object.
 */
public class UnknownRecipientException extends BaseException {

    private static final long serialVersionUID = 1L;

    private Object recipient;

    public UnknownRecipientException( Object recipient ) {
        super( new LocalizedString( "Mail", "Unknown recipient '$0'", String.valueOf( recipient ) ) );
        this.recipient = recipient;
    }

    public Object getRecipient() {
        return recipient;
    }

}
