/*
 * Gathers static shortcuts over the application's services so callers need one entry point for
 * logging, system properties, named collections, document deletion and saving, file upload and
 * download, localized text, dialogs, reports and internal or external mail. Nearly every method
 * forwards to a manager, utility or the given Application, and adds little logic beyond null
 * checks, defaults or the order of steps. The only state it keeps is a cached time-tracking flag
 * and one shared instance; mail, upload and report helpers build their objects fresh on each call
 * and hand them to the framework.
 */
package com.cyteto.v20;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.archive.StandardArchives;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.StopEvents;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.pojo.DefaultValueAdapter;
import com.cyteto.v20.gui.SimpleUploadDialog;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.dialog.AnswerListener;
import com.cyteto.v20.gui.dialog.Dialogs;
import com.cyteto.v20.gui.dialog.InputListener;
import com.cyteto.v20.gui.multiselect.IncludeTarget;
import com.cyteto.v20.gui.multiselect.MultiSelectUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.log.base.Log4JLog;
import com.cyteto.v20.log.logger.Log4JWrapper;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.SmtpServer;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecpient;
import com.cyteto.v20.multiclient.Client;
import com.cyteto.v20.multiclient.ClientManager;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.file.UploadListener;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class BSM implements UserPrefKeys, StandardArchives {
    
    
    /**
     * Possible replies a dialog can offer; answer() passes the chosen subset to the dialog layer,
     * so new constants only appear in dialogs that ask for them.
     */
    public enum Answer {
        
        YES, NO,
        OK, CANCEL,
        DISCARD, BACK, SAVE
        
    }

    
    /**
     * Shared instance; because a variable name wins over a type name in Java, a plain "BSM."
     * inside this class resolves to this field, and static members are still reached through it.
     */
    public static final BSM BSM = new BSM();

    /**
     * Null means not read yet; the getter fills it from the system property on first use, and the
     * setter replaces it.
     */
    private static Boolean deactivateTimeTracking;

    public static boolean deactivateTimeTracking() {
        // Reads the property once and caches it, falling back to the string "1" when it is unset,
        // so later changes to the system property are not seen unless the setter is called.
        if ( deactivateTimeTracking == null ) {
            deactivateTimeTracking = Value.toBoolean( System.getProperty( "bsm.deactivateTimeTracking", "1" ) );
        }
        return deactivateTimeTracking;
    }


    public static void deactivateTimeTracking( boolean deactivateTimeTracking ) {
        // Assigns the static cache through the instance field, which sets the same static variable
        // and overrides whatever the property said.
        BSM.deactivateTimeTracking = deactivateTimeTracking;
    }


    public static void fatal( String s ) {

        BsmLogger.logger.fatal( s );
    }


    public static void fatal( Throwable t, String s ) {

        BsmLogger.logger.fatal( s, t );
    }


    public static SmtpServer getDefaultSmtpServer( Application application ) {

        // The SMTP server is chosen by the application's client, not globally, so different
        // clients can send through different servers.
        return application.getClient().getDefaultSmtpServer( application );
    }


    public static Client getClient( String clientId ) {

        return ClientManager.getInstance().get( clientId );
    }


    public static SystemConfig getSystemConfig() {

        return SystemConfig.getInstance();
    }


    public static void download( Application application, File file ) {

        application.show( FilesetView.createDownload( application, file ) );
    }


    public static void download( Application application, File[] files ) {

        application.show( FilesetView.createDownload( application, files ) );
    }


    public static void download( Application application, Collection<File> files ) {

        application.show( FilesetView.createDownload( application, files ) );
    }


    public static ValueList getCollection( Application application, String collectionName ) {

        CollectionManager cm = application.getCollectionManager();

        // Checks first so a missing collection yields null instead of whatever get() does for an
        // unknown name; callers must handle null.
        if ( cm.has( collectionName ) ) {
            return cm.get( collectionName );
        } else {
            return null;
        }
    }


    public static void setCollection( Application application, String collectionName, ValueList list,
            boolean serverCollection ) {

        // With a server collection the application argument is never used, which is why
        // setServerCollection can pass null for it.
        if ( serverCollection ) {
            Server.getServerCollectionManager().setCollection( collectionName, list );
        } else {
            application.getCollectionManager().setCollection( collectionName, list );
        }
    }


    public static void setServerCollection( String collectionName, ValueList list ) {

        setCollection( null, collectionName, list, true );
    }


    public static void shredder( Document document )
            throws DataNotFoundException, ApplicationException {

        // DataNotFoundException and ApplicationException pass through unchanged; the other two
        // checked failures become unchecked exceptions.
        try {

            document.delete( true, true, "Shredder" );
        } catch ( AccessException e ) {

            // Then access is disabled -> should never happen!
            throw new RuntimeException( "Cannot delete document '" + document + "' even with force=true", e );
        } catch ( DatastoreException e ) {

            // Then something fatal happened!
            throw new BsmRuntimeException( e, Phrase.errorWhilePerforming( Phrase.delete( document ) ) );
        }

    }

    /**
     * Loads the linked document from its datastore and shreds it.
     *
     * @param application application providing the datastore
     * @param dslName client id used to load the document
     * @param documentLink link to the document
     * @throws DataNotFoundException the datastore does not exist or has no such document
     */
    public static void shredder( Application application, String dslName, DocumentLink documentLink )
            throws AccessException, DataNotFoundException, ApplicationException {

        String datastoreName = documentLink.getDatastore();
        // The datastore is looked up by the name stored in the link, so a link from another
        // datastore is resolved against that one.
        Datastore ds = application.getDatastore( datastoreName );
        if ( ds == null ) {

            // The message is built from the localized word "Datastore" followed by the missing
            // name, e.g. "Datastore archive" when the link names "archive".
            throw new DataNotFoundException( documentLink,
                    Phrase.notFound( name( "Datastore" ).append( " ", datastoreName ) ) );
        }
        // dslName is handed to the load call; the loaded document is unwrapped and passed to the
        // single-document shredder, so its exception mapping applies here too.
        LoadedDocument dossier = ds.load( dslName, documentLink );

        shredder( dossier.getDocument() );
    }


    public static void info( String text ) {

        BsmLogger.logger.info( text );
    }


    public static void upload( Application application, String extension, UploadListener ul )
            throws IOException {

        // A fresh temporary directory per upload keeps files from separate uploads apart; the same
        // directory goes to both the dialog and the listener so the listener can rebuild the saved
        // paths.
        File tempDir = FileUtils.createTempDir( "projectile-", "-upload" );

        new SimpleUploadDialog( application, "Upload",
                application.getCaption( "Update", "Please upload file" ), extension, 1, 1, tempDir,
                new SimpleUploadListener( application, ul, tempDir),
                "Upload" );

    }

    
    /**
     * Turns the dialog's confirm event into one callback carrying the uploaded files as paths
     * inside the target directory.
     */
    static class SimpleUploadListener implements ExtendedActionListener {

        private Application application;
        private UploadListener uploadListener;
        private File targetDir;


        public SimpleUploadListener( Application application, UploadListener uploadListener, File targetDir ) {

            this.application = application;
            this.uploadListener = uploadListener;
            this.targetDir = targetDir;
        }


        public void actionPerformed( ActionEvent actionEvent ) throws Exception {

            // Only the confirm command is handled, compared without regard to case; any other
            // command, such as a cancel, is ignored and the callback never fires.
            if ( actionEvent.getActionCommand().toUpperCase().equals( "UPLOADOK" ) ) {

                SimpleUploadDialog uploadDialog = (SimpleUploadDialog) actionEvent.getSource();

                List<File> files = new ArrayList<File>();
                for ( File file : uploadDialog.getFiles() ) {
                    // Only the file name is kept and joined to the target directory, e.g. a dialog
                    // file ".../x/report.csv" becomes "<targetDir>/report.csv".
                    files.add( new File( targetDir, file.getName() ) );
                }

                // The dialog view is closed before the callback runs, so anything the callback
                // shows is not covered by the upload dialog.
                uploadDialog.getView().close();

                uploadListener.uploadFinished( application, files);
            }
        }
    }

    public static LocalizedString local( String langconst, String caption ) {
        // The cast makes the varargs parameter itself null instead of a one-element array holding
        // null, matching a call with no parameters.
        return Loc.local( langconst, caption, (Object[]) null );
    }


    public static LocalizedString local( String langconst, String caption, Object... parameters ) {
        return Loc.local( langconst, caption, parameters );
    }


    public static LocalizedString phrase( String translatableString, Object... parameters ) {
        return Loc.phrase( translatableString, parameters );
    }
    
    
    /**
     * The quantity lets Loc choose a singular or plural form of the phrase.
     */
    public static LocalizedString phrase( int quantity, String translatableString, Object... parameters ) {
        return Loc.phrase( quantity, translatableString, parameters );
    }
    
    
    public static LocalizedString name( String name ) {
        return Loc.name( name );
    }
    
    
    public static LocalizedString name( int quantity, String name ) {
        return Loc.name( quantity, name );
    }
    
    
    public static LocalizeableObject untranslated( String string ) {

        return Loc.untranslated( string );
    }


    public static LocalizeableObject wrap( Object preValue, LocalizeableObject string, Object postValue ) {

        return Loc.wrap( preValue, string, postValue );
    }


    public static void input( Application application, LocalizedString message, InputListener inputListener ) {

        Dialogs.input( application, message, inputListener );
    }
    
    
    public static void answer( Application application, LocalizeableObject message, AnswerListener answerListener, Answer... possibilities ) {
        
        Dialogs.answer( application, message, answerListener, possibilities );
    }


    public static void select( Application application, LocalizedString message, ValueList selection, InputListener inputListener ) {

        Dialogs.select( application, message, selection, inputListener );
    }


    public static void selectFromQuery( ServletApplication application, String queryName, LocalizeableObject questionLine, IncludeTarget includeTarget ) {

        MultiSelectUtils.createQuerySelector( application, queryName, questionLine, includeTarget );
    }
    
    
    public static Value makeValue( Object javaObject ) {
        
        return DefaultValueAdapter.makeValue( javaObject );
    }
    
    
    public static String downloadLink( WebBasedApplication application, File file, String text ) {
        
        // The URL-safe form of the text becomes the file name in the link, while the raw text
        // stays as the visible anchor label.
        String fileName = HtmlUtils.fixSpecialCharsInUrl( text );
        
        // Registering returns an id the application later maps back to the file; the URL takes the
        // form startFile?f=$APPREG_<id>_<name>, e.g. id 7 and name "a.pdf" give
        // "startFile?f=$APPREG_7_a.pdf" before rewriting.
        long fileId = application.registerFile( file );        
        String url = application.rewrite( "startFile?f=$APPREG_" + fileId + "_" + fileName );
        
        // The target name makes the browser open the link in a window or frame named "flyer"
        // rather than the current page.
        return "<a href=\"" + url + "\" target=\"flyer\">" + text + "</a>";
    }
    
    
    public static Logger getLogger() {
        return getLogger( "bsm" );
    }
    
    
    public static Logger getLogger( String context ) {
        // A new wrapper is built on every call; the no-argument overload uses the context "bsm".
        return new Log4JWrapper( context );
    }
    
    
    public static void createDefaultReport( CollectionDocument data, String title, DefaultReport defaultType, OutputFormat outputFormat ) {

        Application application = data.getApplication();

        // An empty collection shows a message and returns early, which also keeps the
        // getDocument(0) calls below from running.
        if ( data.getDocumentCount() == 0 ) {

            application.showMessage( Loc.system( "No data found" ) );
        } else {

            ReportManager reportManager = ReportManager.getInstance( application );
            // The template and type of the first document stand for the whole collection, so mixed
            // collections are reported with the first document's layout.
            ReportDefinition reportDefinition = new StandardReport( application, title, data.getDocument( 0 ).getTemplate(), defaultType );
            reportDefinition.setTitle( title );
            ReportResult result = reportManager.perform( data, reportDefinition, outputFormat, data.getDocument( 0 ).getType() );
            application.show( result.getView() );
        }
    }
    
    
    public static void sendInternalMail( Application application, User recipient, String message ) {
        // The message is used as both subject and body.
        sendInternalMail( application, recipient, message, message, null, null );
    }
    
    
    public static void sendInternalMail( Application application, User recipient, String subject, String message ) {
        sendInternalMail( application, recipient, subject, message, null, null );
    }
    
    
    public static void sendInternalMail( Application application, User recipient, String subject, String message, DocumentLink... links ) {
        // The varargs array is turned into a list; calling with no links gives an empty list, so
        // no link parts are added.
        sendInternalMail( application, recipient, subject, message, Arrays.asList( links ), null );
    }
    
    
    public static void sendInternalMail( Application application, User recipient, String subject, String message, List<DocumentLink> documents, List<File> files ) {
    
        BsmMailer bsmMailer = BsmMailer.getInstance();
        
        // The sender is always the application's current user; both sides are internal users
        // resolved through the access manager.
        MailRecipient from = new InternalMailRecpient( AccessManager.getInstance(), application.getUser() );
        MailRecipient to = new InternalMailRecpient( AccessManager.getInstance(), recipient );

        SimpleMailEnvelope envelope = new SimpleMailEnvelope( from );
        envelope.addRecipient( to );

        SimpleMail mail = new SimpleMail( application, envelope, subject, Mail.TYPE_MAIL );
        mail.setSubject( subject );
        
        // Parts are added in a fixed order: body text first, then each document link, then each
        // file.
        mail.addPart( new SimpleMailPart( message ) );
        
        // Null lists mean no attachments of that kind; empty lists have the same effect.
        if ( documents != null ) {
        
            for ( DocumentLink link : documents ) {
                mail.addPart( new SimpleMailPart( link ) );            
            }
            
        }
        
        if ( files != null ) {

            for ( File file : files ) {
                mail.addPart( new SimpleMailPart( file ) );            
            }
            
        }

        // The application's Log4J component is handed to the mailer so sending is logged in the
        // application's log.
        Log4JLog log = application.getComponentOfType( Log4JLog.class );
        
        bsmMailer.send( mail, log );
    }
    
    
    public static void sendExternalMail( Application application, String recipient, String subject, String message ) {
        sendExternalMail( application, recipient, subject, message, null );
    }
    
    
    public static void sendExternalMail( Application application, User recipient, String subject, String message, DocumentLink... links ) {
        
        // A user without an email address is skipped silently: no mail is sent and no error is
        // raised.
        if ( recipient.getEmail() != null ) {
            sendExternalMail( application, recipient.getEmail(), subject, message, Arrays.asList( links ) );
        }
        
    }
    
    
    /**
     * Unlike the internal variant this takes no files, and the subject is only given to the mail
     * constructor.
     */
    public static void sendExternalMail( Application application, String recipient, String subject, String message, List<DocumentLink> documents ) {
    
        BsmMailer bsmMailer = BsmMailer.getInstance();
        
        MailRecipient from = new InternalMailRecpient( AccessManager.getInstance(), application.getUser() );
        // The recipient string is used as a plain email address, while the sender is still the
        // internal current user.
        MailRecipient to = new EMailRecipient( recipient );

        SimpleMailEnvelope envelope = new SimpleMailEnvelope( from );
        envelope.addRecipient( to );

        SimpleMail mail = new SimpleMail( application, envelope, subject, Mail.TYPE_MAIL );
        
        mail.addPart( new SimpleMailPart( message ) );
        
        if ( documents != null ) {
        
            for ( DocumentLink link : documents ) {
                mail.addPart( new SimpleMailPart( link ) );            
            }
            
        }

        Log4JLog log = application.getComponentOfType( Log4JLog.class );
        
        bsmMailer.send( mail, log );
    }


    public static Color color( String text ) {
        return HtmlUtils.parseColor( text );
    }
    
    
    public static void develop( Object... objects ) {
        BshUtils.develop( objects );
    }
    
    
    /**
     * Returns a long although the default is an int; an unset property or one that fails to parse
     * gives the default, e.g. "abc" yields dflt.
     */
    public static long getProperty( String key, int dflt ) {
        
        String value = System.getProperty( key );
        
        if ( value != null ) {

            try {                
                // Any exception from parsing is swallowed so a bad value falls through to the
                // default below.
                return Value.toLong( value );
            } catch (Exception ex) {
            }
            
        }
        
        return dflt;
    }
    
    
    public static boolean getProperty( String key, boolean dflt ) {
        
        String value = System.getProperty( key );
        
        if ( value != null ) {
            
            try {
                // A value that makes the conversion throw returns the default, just like an unset
                // property.
                return Value.toBoolean( value );
            } catch (Exception ex) {
                return dflt;
            }
            
        } else {
            
            return dflt;
            
        }                
        
    }

    
    public static boolean saveQuietly( Document document, boolean clearFlag )
            throws DatastoreException, ApplicationException {

        // Events of the document's datastore are stopped only for this save; the returned handle
        // is what restarts them.
        Datastore ds = document.getDatastore();
        StopEvents stop = ds.stopEvents();
        try {
            return document.save( clearFlag );
        } finally {
            // Restarting in finally means events resume even when save throws, so a failed save
            // cannot leave the datastore silenced.
            stop.restart();
        }

    }
    

}
