/*
 * Exception carrying a localized message, an optional root cause and the PersistentMail it
 * concerns, which handlers read back through getMail.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.util.BaseException;

public class MailException extends BaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as given; neither constructor checks it for null.
     */
    private PersistentMail    mail;

    public MailException( PersistentMail mail, LocalizedString message ) {
        super( message );
        this.mail = mail;
    }

    public MailException( PersistentMail mail, Throwable rootCause, LocalizedString message ) {
        super( rootCause, message );
        this.mail = mail;
    }

    public PersistentMail getMail() {
        return mail;
    }

}
