package com.cyteto.v20.mail;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;

/**
 * Mail document class backed by a persistent document
 */
public class Mail extends PersistentMail {

    public Mail( Document document ) {
        super( document );
    }

}
