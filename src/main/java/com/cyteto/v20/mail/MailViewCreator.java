package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.mail.cache.MailFolderCache;
import com.cyteto.v20.mail.impl.Inbox;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;

import java.util.Iterator;

/**
 * Creates and shows a mail view for an existing or new mail. Also shows
 * the latest unread mail for the current user.
 *
 */
public class MailViewCreator implements DefaultViewCreator {

    /**
     * {@inheritDoc}
     */
    @Override
    public View createView(Application application, Document document) {
        return createMailView(application, document);
    }

    /**
     * Returns a mail view for the given mail document. Or if the
     * mail document is <code> null </code>, a mail view to create anew
     * mail.
     */
    public static View createMailView(Application application, Document document) {
        // A null document is passed on as a null mail, which produces a view for composing a new
        // mail.
        PersistentMail mail = null;
        if (document != null) {
            mail = new PersistentMail(document);
        }
        return createMailView(application, mail);
    }

    /**
     * Returns a mail view for the given mail document. Or if the
     * given mail document is <code> null </code>, a mail view to create anew
     * mail.
     */
    public static View createMailView(Application application, PersistentMail mail) {
        View view = null;
        // Gui5 applications always get a fresh view. Other applications reuse a single MailerView
        // if one is already open.
        if (application instanceof Gui5Application) {
            view = new com.cyteto.v20.gui.gui5.views.MailerView(
                    mail != null ? mail.getDocument() : new Document(application));
        }
        else {
            MailerView mailerView = findMailerView(application);
            if (mailerView == null) {
                mailerView = BsmMailer.getInstance().
                        createMailerView(application, mail);
            } else if (mail != null) {
                // When an existing view is reused with a null mail, it is returned unchanged.
                mailerView.showMail(mail);
            }
            view = mailerView;
        }
        return view;
    }

    /**
     * Returns a mail view that shows the latest (newest) unread mail of the
     * current user. Or if there is no such mail, a mail view to create anew
     * mail.
     */
    public static View createMailView( Application application ) {
        Inbox inbox = MailFolderCache.getInstance().getInbox(application);
        return createMailView(application, inbox);
    }

    /**
     * Returns a mail view that shows the latest (newest) unread mail of the
     * given inbox. Or if there is no such mail, a mail view to create anew
     * mail.
     */
    public static View createMailView(Application application, Inbox inbox) {
        MailReference latest = null;
        Iterator iterator = inbox.getUnreadMails(
                        application, MailFolder.MailSorting.NEWEST_FIRST).iterator();
        // Only the first unread mail is taken, which is the newest under NEWEST_FIRST.
        if (iterator.hasNext()) {
            MailReference mailRef = (MailReference) iterator.next();
            latest = mailRef;
        }
        PersistentMail latestMail = null;
        if (latest != null) {
            latestMail = PersistentMail.load(application, latest);
        }
        return createMailView(application, latestMail);
    }

    /**
     * Finds and returns an existing mailer view. Or <code> null </code>,
     * if there is no such mailer view yet.
     */
    public static MailerView findMailerView(Application application) {
        // Returns the first MailerView found, so at most one is expected per application.
        for (View view: application.getViews()) {
            if (view instanceof MailerView) {
                return (MailerView)view;
            }
        }
        return null;
    }

    /**
     * Finds the latest mail and shows the according view.
     */
    public static void showLatest(Application application, Inbox inbox) {
        MailReference latest = null;
        Iterator iterator = inbox.getUnreadMails(
                        application, MailFolder.MailSorting.NEWEST_FIRST).iterator();
        if (iterator.hasNext()) {
            MailReference mailRef = (MailReference) iterator.next();
            latest = mailRef;
        }
        PersistentMail latestMail = null;
        if (latest != null) {
            latestMail = PersistentMail.load(application, latest);
        }
        application.show(createMailView(application, latestMail));
    }

    /**
     * Shows the mail with the given mail ID. Uses the 
     * <code> createMailView </code> method to decide what kind of view
     * is to be used.
     */
    public static void showMail(Application application, String id) {
        PersistentMail latestMail = PersistentMail.load(application, id);
        application.show(createMailView(application, latestMail));
    }


}
