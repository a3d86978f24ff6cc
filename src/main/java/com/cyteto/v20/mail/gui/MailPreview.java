package com.cyteto.v20.mail.gui;

/**
 * Id and subject of an unread mail, as listed in the dock.
 */
public class MailPreview {

    String id;

    String subject;


    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

}
