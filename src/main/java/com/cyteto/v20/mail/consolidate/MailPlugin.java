/*
 * Feeds the logged-in user's scheduled, unsent mails into the consolidated view. The constructor
 * registers the plugin with the container. loadEntries and findEarliestOverdue both start from
 * scheduledMails, add time bounds, and query the mailer's datastore for this application. Each
 * result becomes a MailEntry whose action command is OPEN plus the mail id, which actionPerformed
 * turns back into the id for MailViewCreator. Entries can only be removed, which deletes the mail;
 * closing, reopening and creating entries are not supported.
 */
package com.cyteto.v20.mail.consolidate;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.intro.consolidate.AbstractConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidateEntry;
import com.cyteto.v20.intro.consolidate.ConsolidatePlugin;
import com.cyteto.v20.intro.consolidate.ConsolidatePluginContainer;
import com.cyteto.v20.intro.consolidate.EntryPriority;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.MailViewCreator;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the scheduled mails of the current user in the consolidated view, at their scheduled time.
 */
public class MailPlugin implements ConsolidatePlugin, ApplicationComponent {

    public static final String NAME = "Mail";

    /**
     * Prefix of the entry action commands; the remainder is the mail id.
     */
    private static final String OPEN = "Open_";

    private Application application;


    public MailPlugin( Application application, ConsolidatePluginContainer plugins ) {
        this.application = application;
        plugins.registerPlugin( this );
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Mails scheduled from "from" (inclusive) until "until" (exclusive), earliest first.
     */
    @Override
    public List<ConsolidateEntry> loadEntries( Date from, Date until, boolean lookIntoFuture ) {
        Query query = scheduledMails();
        // The window is half-open, so a mail scheduled exactly at until is listed only in the
        // window that starts there, never in two adjacent ones.
        query.add( Query.exp( "Scheduled", ">=", Value.create( new DateTime( from ) ) ) );
        query.add( Query.exp( "Scheduled", "<", Value.create( new DateTime( until ) ) ) );
        CollectionDocument mails = BsmMailer.getInstance().getDatastore( application ).query( query );

        List<ConsolidateEntry> entries = new ArrayList<ConsolidateEntry>();
        // Entries keep the query's order, earliest scheduled time first.
        for ( int i = 0; i < mails.getDocumentCount(); i += 1 ) {
            entries.add( new MailEntry( new PersistentMail( mails.getDocument( i ) ) ) );
        }
        return entries;
    }

    /**
     * The earliest scheduled time that has passed without the mail being sent, or null.
     */
    @Override
    public Date findEarliestOverdue() {
        Query query = scheduledMails();
        // Only times strictly before now count as overdue.
        query.add( Query.exp( "Scheduled", "<", Value.create( application.now() ) ) );
        CollectionDocument mails = BsmMailer.getInstance().getDatastore( application ).query( query );
        if ( mails.getDocumentCount() == 0 ) {
            return null;
        }
        // Because scheduledMails sorts ascending, the first document holds the earliest overdue
        // time.
        return new PersistentMail( mails.getDocument( 0 ) ).getScheduled().getTime();
    }

    private Query scheduledMails() {
        Query query = new Query();
        query.setType( "Mail" );
        // Access checks are off; the owner condition below is what limits the result to the user's
        // own mails.
        query.setAccessControl( false );
        // Needs a logged-in user, since getUser() is dereferenced here.
        query.add( Query.exp( "CurrentOwner", "=", Value.create( application.getUser().getName() ) ) );
        query.add( Query.exp( "Folder", "=", Value.create( "SCHEDULED" ) ) );
        query.add( Query.exp( "Sent", "=", Value.create( false ) ) );
        // The ascending order is what findEarliestOverdue and the entry order depend on.
        query.ascend( "Scheduled" );
        return query;
    }

    @Override
    public boolean getSupportsNewEntry() {
        return false;
    }

    @Override
    public void createNew( DateTime dt, String title ) {
        throw new UnsupportedOperationException( "Mails are not created from the consolidated view" );
    }

    @Override
    public boolean getSupportsAutoClose() {
        return false;
    }

    /**
     * Opens the mail of a followed entry link.
     */
    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
        String command = e.getActionCommand();
        if ( command != null && command.startsWith( OPEN ) ) {
            MailViewCreator.showMail( application, command.substring( OPEN.length() ) );
        }
    }


    private class MailEntry extends AbstractConsolidateEntry {

        private PersistentMail mail;

        MailEntry( PersistentMail mail ) {
            // The entry sits at the mail's scheduled time, and its action carries the mail id and
            // the command OPEN plus that id; a null subject shows as "Mail: " with an empty name.
            super( MailPlugin.this, mail.getScheduled().getTime(), null, true,
                   new Action( mail.getMailId(), new LocalizedString( "Mail", "Mail: $0", mail.getSubject() == null ? "" : mail.getSubject() ),
                               OPEN + mail.getMailId(), true, true, null, null, null, null, "mail_i1_16_flat.gif", null ),
                   EntryPriority.PRIORITY_DEFAULT, false, false, false, true, true );
            this.mail = mail;
        }

        @Override
        public void close() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void reopen() {
            throw new UnsupportedOperationException();
        }

        /**
         * Deletes the scheduled mail, so it is not sent.
         */
        @Override
        public void remove() throws ApplicationException, DatastoreException {
            try {
                // Deleting the mail drops it from the scheduled mails, so it is never sent.
                mail.delete( ArchiveManagerContainer.DEFAULT );
            }
            catch ( AccessException ex ) {
                // remove may only throw application and datastore exceptions, so an access failure
                // is wrapped.
                throw new ApplicationException( ex );
            }
        }

    }

}
