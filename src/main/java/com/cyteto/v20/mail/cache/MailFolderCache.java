package com.cyteto.v20.mail.cache;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.impl.Inbox;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailReference;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the inbox of each application; the mailer reports saved and deleted inbox mails here, and
 * they are passed on to the inboxes of the applications whose user owns the mail. An inbox reads
 * its user when it loads, so one may be handed out before the login.
 */
public class MailFolderCache implements ServerComponent {

    private Map<Application, Inbox> inboxes = new WeakHashMap<Application, Inbox>();

    public synchronized Inbox getInbox( Application application ) {
        Inbox inbox = inboxes.get( application );
        if ( inbox == null ) {
            inbox = new Inbox( application, application.getComponentOfType( BsmMailer.class ) );
            inboxes.put( application, inbox );
        }
        return inbox;
    }

    public synchronized void wasUpdated( Mail mail ) {
        MailReference reference = new MailReference( mail );
        for ( Map.Entry<Application, Inbox> entry : inboxes.entrySet() ) {
            if ( isOwner( entry.getKey(), mail ) ) {
                entry.getValue().update( reference );
            }
        }
    }

    public synchronized void wasDeleted( Mail mail ) {
        for ( Map.Entry<Application, Inbox> entry : inboxes.entrySet() ) {
            if ( isOwner( entry.getKey(), mail ) ) {
                entry.getValue().remove( mail.getMailId() );
            }
        }
    }

    private static boolean isOwner( Application application, Mail mail ) {
        User user = application.getUser();
        User owner = mail.getCurrentOwner();
        return user != null && owner != null && owner.getName().equals( user.getName() )
                && application.getClientId().equals( owner.getClientId() );
    }

    @Override
    public synchronized void reload() {
        inboxes.clear();
    }

    public static MailFolderCache getInstance() {
        return Server.getServer().getComponentOfType( MailFolderCache.class );
    }

}
