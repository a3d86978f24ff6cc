package com.cyteto.v20.mail.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.build.menu.MenuMessage;
import com.cyteto.v20.build.menu.MenuMessagePlugin;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.MailFolder;
import com.cyteto.v20.mail.cache.MailFolderCache;
import com.cyteto.v20.mail.impl.Inbox;
import com.cyteto.v20.mail.mail2.MailReference;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows how many unread mails the inbox of the current user holds
 */
public class MailMessage
        implements MenuMessagePlugin, ApplicationComponent {

    public static final LocalizedString NO_MAIL =
            new LocalizedString( "Mail", "No new mails" );

    private Application application;

    private MailFolderCache mailFolderCache;

    /** The unread count last handed out, null before the first */
    private Integer mailCount;


    public MailMessage( MenuMessage menuMessage, MailFolderCache mailFolderCache, Application application ) {
        this.application = application;
        this.mailFolderCache = mailFolderCache;
        menuMessage.add( this );
    }

    /**
     * Null when the inbox holds no unread mail; for 3 unread mails the text is "New Mails: 3".
     */
    @Override
    public LocalizedString getMessage() {
        int count = getMailCount();
        if ( count > 0 ) {
            return new LocalizedString( "Mail", "New Mails: $0", NumberUtils.formatInt( count ) );
        }
        return null;
    }

    public LocalizedString getNoMailMessage() {
        return NO_MAIL;
    }

    public int getMailCount() {
        mailCount = getInbox().getUnreadCount( application );
        return mailCount;
    }

    /**
     * True while the inbox holds the unread count last handed out by this message.
     */
    public boolean isUptodate() {
        Inbox inbox = getInbox();
        return mailCount != null && inbox.isUptodate() && mailCount == inbox.getUnreadCount( application );
    }

    /**
     * Returns at most max previews of unread mails, newest first; mails that fail to load are
     * skipped.
     */
    public List<MailPreview> getUnreadMails( int max ) {
        List<MailPreview> previews = new ArrayList<MailPreview>();
        for ( MailReference reference : getInbox().getUnreadMails( application, MailFolder.MailSorting.NEWEST_FIRST, max ) ) {
            PersistentMail mail = PersistentMail.load( application, reference );
            if ( mail == null ) {
                continue;
            }
            MailPreview preview = new MailPreview();
            preview.id = reference.getId();
            preview.subject = mail.getSubject();
            previews.add( preview );
        }
        return previews;
    }

    private Inbox getInbox() {
        return mailFolderCache.getInbox( application );
    }

}
