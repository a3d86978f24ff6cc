package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

/**
 * Provides access to the configuration for mailer.
 */
public class MailerConfig {

    /** Default root directory for attachments, if not otherwise specified */
    static final String DEFAULT_ATTACHMENTS_ROOT = "data/attachments";

    /** Singleton instance */
    private static MailerConfig instance = new MailerConfig();

    /** The underlying document */
    private Document document;

    /** Reload config if possible */
    public MailerConfig() {
        reload();
    }

    /** Reload config if possible, otherwise use an empty document */
    public void reload() {
        try {
            // Any read failure falls back to an empty document, so every getter returns its
            // default instead of throwing.
            document = ConfigDatastore.readConfigDocument("Module", "Mailer");
        } catch (Exception ex) {
            document = new Document((Application)null);
        }
    }

    /**
     * Returns <code> true </code>, if full mailer should be used. Otherwise
     * returns <code> false </code>.
     */
    public boolean isFullMailer() {
        if (!document.hasValue("UseFullMailer")) {
            return false;
        }
        return document.booleanValue("UseFullMailer");
    }

    /**
     * Returns the mailer version stored in the config document. Would be
     * <code> 0 </code>, if none is set yet.
     */
    public int getVersion() {
        if (document.hasValue("Version")) {
            return document.intValue("Version");
        }
        return 0;
    }

    /**
     * Sets the mailer version. This is stored in the config document.
     */
    public void setVersion(int version) {
        // setVersion changes the in-memory document only; nothing here writes it back.
        if (document.hasValue("Version")) {
            document.setValue("Version", version);
        } else {
            document.addValue("Version", new Value(version), false);
        }
    }

    /**
     * Returns the root directory for attachments to be stored to file storage.
     * This is stored in the config document. Would be
     * <code> DEFAULT_ATTACHMENTS_ROOT </code>, if none is set yet.
     */
    public String getAttachmentsRoot() {
        // Unlike the other getters, this one uses has() rather than hasValue().
        if (document.has("AttachmentsRoot")) {
            return document.stringValue("AttachmentsRoot");
        }
        return DEFAULT_ATTACHMENTS_ROOT;
    }

    /** The default signature to be used, or <code> null </code>, if none. */
    public String getDefaultSignature() {
        return document.has("DefaultSignature") ?
            document.stringValue("DefaultSignature") : null;
    }

    /**
     * Returns the underlying document.
     */
    public Document getDocument() {
        return document;
    }

    /** Returns singleton instance */
    public static MailerConfig getInstance() {
        return instance;
    }
}
