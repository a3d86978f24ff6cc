/*
 * Sends, defers and files mails of the Mail datastore, and resolves recipient objects to addresses
 * or user names. The constructor creates the scheduler application for id "0", checks the SQL
 * tables and then runs the version migration in autoUpdate. send either parks a mail dated in the
 * future in the SCHEDULED folder, or stamps it and hands each distinct recipient to sendImpl.
 * sendImpl sends external recipients over SMTP and saves an unread copy into an internal user's
 * INBOX, after which send files the original in SENT. schedule queries due SCHEDULED mails across
 * all clients and feeds them back through send. Saves and deletions of INBOX mails are reported to
 * the shared MailFolderCache so cached folder views stay current.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.BSM;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.DocumentBasedModuleConfig;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.log.base.Log4JLog;
import com.cyteto.v20.mail.cache.MailFolderCache;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.SmtpServer;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.persistency.MailerFields;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.util.MailUtils;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.EMail;
import com.cyteto.v20.util.EMailException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class BsmMailer implements Definitions, MailerFields, ServerComponent {
	/**
	 * Log4J category "bsm.mail", shared by all instances; used for migration messages and
	 * migration save failures.
	 */
	private static Logger logger = Logger.getLogger("bsm.mail");
	
    /**
     * autoUpdate stores this value in the config after its migration steps run, so a new version
     * needs its steps added there before this number is raised.
     */
    private static final int VERSION = 2;

    private AccessManager     accessManager;

    private DirectoryService  directoryService;

    /**
     * Obtained in the field initializer, so it is already set when the constructor body calls
     * autoUpdate, which reads and writes its version.
     */
    private MailerConfig      config = MailerConfig.getInstance();

    /**
     * Mailer-wide application used for the migration query, the scheduled-mail query, loading due
     * mails and resolving sender captions.
     */
    private Application       schedulerApplication;

    private LocalTime         localTime;

    /**
     * Receives notice of saved and deleted mails, but only those in the INBOX folder (see wasSaved
     * and wasDeleted).
     */
    private MailFolderCache mailFolderCache;

    /**
     * Creates a new BsmMailer
     * 
     * @param accessManager
     */
    public BsmMailer( AccessManager accessManager, DirectoryService directoryService, ApplicationFactory applicationFactory, LocalTime localTime,
            MailFolderCache mailFolderCache ) {

        this.accessManager = accessManager;
        this.directoryService = directoryService;
        this.localTime = localTime;

        this.mailFolderCache = mailFolderCache;

        // Must be assigned before the datastore lookup and autoUpdate below, both of which use it.
        schedulerApplication = applicationFactory.create( "0" );

        Datastore datastore = getDatastore( schedulerApplication );
        // Only SQL-backed Mail datastores get a table check; the second checkTables argument is
        // the inverse of Server.isTableCheck().
        if ( datastore instanceof SQLDatastore ) {
            if ( Server.isTableCheck() ) {
                ( (SQLDatastore) datastore ).checkTables( true, false );
            }
            else {
                ( (SQLDatastore) datastore ).checkTables( true, true );
            }
        }

        // Runs last so the migration query meets the tables checked above.
        autoUpdate();
    }

    /**
     * Gets the datastore instance for the Mail module
     * 
     * @param application
     * @return
     */
    public Datastore getDatastore( Application application ) {
        // Migration, scheduling, getMail and MailFolder all reach the Mail datastore through this
        // lookup by module name.
        return application.getDatastore( "Mail" );
    }

    /**
     * Updates the mailer if necessary.
     */
    private synchronized void autoUpdate() {

        /** We only check if version < VERSION ==> downgrade is not considered */
        int currentVersion = config.getVersion();
        // Any mismatch triggers an update, not only a lower stored version: a stored 3 is logged,
        // matches no migration branch and is then overwritten with 2.
        if ( currentVersion != VERSION ) {

            logger.fatal( "Mailer version is " + currentVersion + ". Updating to version " + VERSION );

            if ( currentVersion < 2 ) {

                logger.fatal( "Auto update Mailer to version 2" );

                // Selects, across all clients, sent mails whose SenderName equals a STRING-typed
                // Value built without content.
                Query query = Query.create( false, "Mail" );
                query.setClientAccess( AllClients.ALL_CLIENTS );
                query.add( Query.exp( "SenderName", "=", new Value( Value.STRING ) ) );
                query.add( Query.exp( "Sent", "=", new Value( true ) ) );

                CollectionDocument updatableMails = getDatastore( schedulerApplication ).query( query );

                // Each selected mail that has a sender gets its SenderName filled from the sender
                // caption resolved in the scheduler application; mails without a sender stay
                // untouched.
                for ( int i = 0; i < updatableMails.getDocumentCount(); i += 1 ) {
                    PersistentMail mail = new PersistentMail( updatableMails.getDocument( i ) );

                    MailRecipient sender = mail.getEnvelope().getSender();
                    if ( sender != null ) {
                        mail.setSenderName( sender.getCaption( schedulerApplication ) );
                        // A failed save is logged and the loop goes on, and the version is still
                        // stored below, so that mail is not picked up by a later start.
                        try {
                            mail.save();
                        }
                        catch ( Exception ex ) {
                        	logger.error( "Error auto updating email '" + mail + "'", ex );
                        }
                    }
                }
            }

            // save() is called only when the config is a DocumentBasedModuleConfig.
            config.setVersion( VERSION );
            if ( config instanceof DocumentBasedModuleConfig ) {
                ( (DocumentBasedModuleConfig) config ).save();
            }
        }
    }

    /**
     * Sends through the default SMTP server of the mail's own application.
     */
    public void send( com.cyteto.v20.mail.mail2.Mail mail, Log log ) {
        Application application = mail.getApplication();
        SmtpServer smtp = BSM.getDefaultSmtpServer( application );
        send( mail, log, smtp );
    }

    /**
     * Mutates and saves the given mail on both paths: a future mail is moved to SCHEDULED and left
     * unsent, anything else is delivered and moved to SENT.
     */
    public void send( com.cyteto.v20.mail.mail2.Mail mail, Log log, SmtpServer smtp ) {

        DateTime scheduledTimestamp = mail.getScheduled();
        // Deferral needs a scheduled time strictly after now; an equal or past time sends at once.
        // Example: scheduled 10:05 with now at 10:00 is deferred, and schedule() picks it up once
        // Scheduled is at or before the current time.
        if ( scheduledTimestamp != null && scheduledTimestamp.compare( localTime.now() ) > 0 ) {

            // A mail already in SCHEDULED is neither saved nor logged again.
            if ( mail.getFolder() == null || !mail.getFolder().equals( "SCHEDULED" ) ) {
                mail.setFolder( "SCHEDULED" );
                try {
                    mail.save();
                    log.log( LogLevel.INFO, new LocalizedString( "Mail", "Mail is scheduled for sending at '$0'", mail.getScheduled() ) );

                }
                catch ( DatastoreException ex ) {
                    log.log( LogLevel.ERROR, new LocalizedString( "Mail", "Error scheduling mail '$0'", mail.toString() ), ex );
                }
                catch ( ApplicationException ex ) {
                    log.log( LogLevel.ERROR, new LocalizedString( "Mail", "Error scheduling mail '$0'", mail.toString() ), ex );
                }
            }

            // Leaves Sent unset, which is one of the conditions schedule() queries for.
            return;
        }

        // Timestamp and flags are set before the loop, so they are in place when sendImpl builds
        // recipient copies from this mail; internal copies set Read back to false.
        mail.setTimestamp( localTime.now() );
        mail.setSent( true );
        mail.setRead( true );

        Application senderApplication = mail.getApplication();

        // Duplicates are detected by MailRecipient's equals and hashCode. Example: recipients [a,
        // b, a] lead to two deliveries, to a and to b.
        Set<MailRecipient> duplicateFilter = new HashSet<MailRecipient>();
        MailRecipient[] recipients = mail.getEnvelope().getRecipients();
        for ( int i = 0; i < recipients.length; i += 1 ) {
            MailRecipient recipient = recipients[i];
            if ( duplicateFilter.contains( recipient ) )
                continue;
            duplicateFilter.add( recipient );
            // sendImpl catches and logs its checked exceptions, so one failed recipient does not
            // stop the others.
            sendImpl( senderApplication, mail, recipient, log, smtp );
        }

        // An empty recipient list is only logged; the mail still goes to SENT below.
        if ( recipients.length == 0 ) {
            LocalizedString message = new LocalizedString( "Mail", "Error sending mail '$0'", mail.getSubject() == null ? "" : mail.getSubject() );
            message.append( ": ", new LocalizedString( "Mail", "Recipients Missing" ) );

            log.log( LogLevel.ERROR, message );
        }

        // The mail is filed in SENT whatever the individual deliveries did; wasSaved then leaves
        // the folder cache alone because the folder is not INBOX.
        mail.setRead( true );
        mail.setFolder( "SENT" );
        try {
            mail.save();
            wasSaved( senderApplication, mail );
        }
        catch ( DatastoreException ex ) {
            log.log( LogLevel.ERROR, new LocalizedString( "Mail", "Error scheduling mail '$0'", mail.toString() ), ex );
        }
        catch ( ApplicationException ex ) {
            log.log( LogLevel.ERROR, new LocalizedString( "Mail", "Error scheduling mail '$0'", mail.toString() ), ex );
        }

    }

    /**
     * Stores an unread copy of a received mail in each recipient's INBOX; unlike send there is no
     * duplicate filter and no SMTP step, and each recipient's failure is logged without stopping
     * the rest.
     */
    public void fromPop3( com.cyteto.v20.mail.mail2.Mail mail, Log log ) {
        Application application = mail.getApplication();
        MailRecipient[] recipients = mail.getEnvelope().getRecipients();
        for ( int i = 0; i < recipients.length; i += 1 ) {
            try {
                MailRecipient recipient = recipients[i];

                // A fresh copy per recipient, so each owner gets a separate document.
                com.cyteto.v20.mail.mail2.Mail sentMail = new SimpleMail( application, mail, true );

                sentMail.setSent( true );
                sentMail.setRead( false );
                sentMail.setCurrentOwner( recipient.getUser() );
                sentMail.setFolder( "INBOX" );
                sentMail.save();
                wasSaved( application, sentMail );

            }
            catch ( Exception ex ) {
                log.log( LogLevel.ERROR, new LocalizedString( "Mail", "Error sending mail '$0'", mail.toString() ), ex );
            }
        }
    }

    /**
     * This sends a mail to a specific recipient.
     * 
     * @param application
     * @param mail
     * @param recipient
     */
    private synchronized void sendImpl( Application application, com.cyteto.v20.mail.mail2.Mail mail, MailRecipient recipient, Log log, SmtpServer smtp ) {

        // Synchronized on the mailer instance, so deliveries from concurrent send calls run one at
        // a time.
        try {

            // External recipients get one SMTP send each with only themselves as target; internal
            // recipients get an unread copy owned by their user in INBOX, which is reported to the
            // folder cache.
            if ( !recipient.isInternal() ) {
                SystemConfig config = application.getComponentOfType( SystemConfig.class );
                new EMail( mail, config, application ).sendTo( mail.getEnvelope(), new MailRecipient[] { recipient }, smtp );

            }
            else {

                com.cyteto.v20.mail.mail2.Mail sentMail = new SimpleMail( application, mail, true );

                sentMail.setRead( false );
                sentMail.setCurrentOwner( recipient.getUser() );
                sentMail.setFolder( "INBOX" );
                sentMail.save();
                wasSaved( application, sentMail );
            }

            // Reached only when the delivery above threw nothing; a null subject is shown as an
            // empty string.
            log.log( LogLevel.INFO, new LocalizedString( "Mail", "Mail '$0' was successfully sent to '$1'", mail.getSubject() == null ? ""
                    : mail.getSubject(), recipient.getCaption( application ) ) );

        }
        catch ( EMailException ex ) {
            log.log( LogLevel.ERROR, new LocalizedString( "Mail", "Error sending mail '$0'", mail.toString() ), ex );
        }
        catch ( DatastoreException ex ) {
            log.log( LogLevel.ERROR, new LocalizedString( "Mail", "Error sending mail '$0'", mail.toString() ), ex );
        }
        catch ( ApplicationException ex ) {
            log.log( LogLevel.ERROR, new LocalizedString( "Mail", "Error sending mail '$0'", mail.toString() ), ex );
        }
        catch ( IOException ex ) {
            log.log( LogLevel.ERROR, new LocalizedString( "Mail", "Error sending mail '$0'", mail.toString() ), ex );
        }
    }

    /**
     * Gets an address for the Object specified.
     * 
     * @param clientId
     * @param object
     * @return An email address or a username
     */
    public synchronized String getAddress( String clientId, Application application, Object object ) throws UnknownRecipientException {

        // Null objects and null Values fail at once rather than reaching the lookups.
        if ( object == null || ( object instanceof Value && ( (Value) object ).isNull() ) ) {
            throw new UnknownRecipientException( object );
        }

        // Type 0: string value
        if ( object instanceof String || ( object instanceof Value && ( (Value) object ).getType() == Value.STRING ) ) {

            String string = object instanceof String ? (String) object : ( (Value) object ).stringValue();

            if ( MailUtils.isEmail( string ) )
                return string;

            User user = accessManager.getUserByName( clientId, string );
            if ( user != null ) {
                return user.getName();
            }
        }

        // Type 8: document link value
        if ( object instanceof Value && ( (Value) object ).getType() == Value.DOCUMENT_LINK ) {
            DocumentLink link = ( (Value) object ).documentLinkValue();
            User user = null;
            // Links into the Rights datastore of type User are resolved by their first key read as
            // an integer; a missing user is swallowed so resolution falls through to the directory
            // lookups.
            if ( link.getDatastore().equals( "Rights" ) && link.getType().equals( "User" ) ) {
                try {
                    user = accessManager.getUserById( clientId, new Integer( Value.toInt( Links.getFirstKey( application, link ) ) ) );
                }
                catch ( DataNotFoundException ex ) {
                }
            }
            else {
                user = directoryService.getUser( clientId, link );
            }
            if ( user != null )
                return user.getName();
        }

        // Fallback for every object not resolved above, including strings and links.
        User user = directoryService.getUser( clientId, object );
        if ( user != null )
            return "" + user.getName();

        // Last resort; a null property ends resolution with UnknownRecipientException.
        String emailAddress = directoryService.getProperty( clientId, object, "Email" );
        if ( emailAddress == null )
            throw new UnknownRecipientException( object );
        return emailAddress;
    }

    public synchronized void wasDeleted( Application application, com.cyteto.v20.mail.mail2.Mail mail ) {
        // Only INBOX deletions reach the cache; the mail's folder must not be null here.
        if ( mail.getFolder().equals( "INBOX" ) ) {
            mailFolderCache.wasDeleted( mail );
        }
    }

    public synchronized void wasSaved( Application application, com.cyteto.v20.mail.mail2.Mail mail ) {
        // Only INBOX saves reach the cache; the mail's folder must not be null here.
        if ( mail.getFolder().equals( "INBOX" ) ) {
            mailFolderCache.wasUpdated( mail );
        }
    }

    /** Lock used by schedule */
    private static Object AUTO_UPDATE_LOCK = "";

    /**
     * Sends all pending scheduled mails
     */
    public void schedule() {

        // The lock is static, so runs of schedule() never overlap across instances and cannot both
        // pick up and send the same due mails.
        synchronized ( AUTO_UPDATE_LOCK ) {

            // Due mails are unsent SCHEDULED mails whose Scheduled time is at or before now, over
            // all clients; the same rule lets send deliver them instead of deferring again.
            Query query = Query.create( false, "Mail" );
            query.setClientAccess( AllClients.ALL_CLIENTS );
            query.add( Query.exp( "Folder",  "=", Value.create( "SCHEDULED" ) ) );
            query.add( Query.exp( "Sent",  "=", Value.create( false ) ) );
            query.add( Query.exp( "Scheduled",  "<=", Value.create( localTime.now() ) ) );
            // The query skips relations; each mail is loaded on its own below.
            query.setSpecialProperty( "LoadRelations", new Value( false ) );

            CollectionDocument mails = getDatastore( schedulerApplication ).query( query );

            Log4JLog log = schedulerApplication.getComponentOfType( Log4JLog.class );

            for ( int i = 0; i < mails.getDocumentCount(); i += 1 ) {
                DocumentLink link = mails.getDocumentLink( i );
                // The link's attached document is cleared so that load(link) supplies the mail
                // rather than the relation-less query result.
                link.setDocument( null );

                try {
                    Document mailDocument = schedulerApplication.load( link );
                    PersistentMail persistentMail = new PersistentMail( mailDocument );
                    // send moves the mail to SENT and sets Sent, so the next run no longer selects
                    // it.
                    send( persistentMail, log );
                }
                catch ( DataNotFoundException ex ) {
                    // Ignore this
                }
            }
        }
    }

    @Override
    public void reload() {
    }

    public PersistentMail getMail( Application application, String mailId ) throws DataNotFoundException, AccessException {
        // Loads within the application's client; the id string is wrapped as the key of a
        // Mail/Mail link.
        return new PersistentMail( getDatastore( application ).load( application.getClientId(), new DocumentLink( "Mail", "Mail", new Value( mailId ) ) )
                .getDocument() );
    }

    public MailerConfig getConfig() {
        return config;
    }

    /** Returns the mailer instance of the current server */
    public static BsmMailer getInstance() {
        // Looks up the component registered on the current server.
        return Server.getServer().getComponentOfType( BsmMailer.class );
    }

    public MailerView createMailerView( Application application, PersistentMail mail ) {
        // Passes the server-registered mailer, not necessarily this instance.
        return new MailerView( application, mail, directoryService, true, BsmMailer.getInstance() );
    }

    public static List<PersistentMail> findScheduledMails( Application application, DocumentLink sourceLink ) {

        List<PersistentMail> scheduledMails = new ArrayList<PersistentMail>();
        // A null source link yields an empty list without querying.
        if ( sourceLink == null ) {
            return scheduledMails;
        }

        // Runs without access control and through application.perform rather than getDatastore; it
        // matches on folder and References only, not on the Sent flag.
        Query query = new Query();
        query.setDocumentType( "Mail" );
        query.setAccessControl( false );
        query.add( Query.exp( "Folder", "=", new Value( "SCHEDULED" ) ) );
        query.add( Query.exp( "References", "contains", new Value( sourceLink ) ) );
        CollectionDocument result = application.perform( query, "Mail" );

        for ( int i = 0; i < result.getDocumentCount(); i++ ) {
            Document mailDoc = result.getDocument( i );
            scheduledMails.add( new PersistentMail( mailDoc ) );
        }

        return scheduledMails;
    }
}
