/*
 * Gathers mail content per recipient and sends one mail per recipient. Content is grouped in
 * nested sorted maps, recipient to subject to subtitle to a list of parts, so subjects and
 * subtitles come out in sorted order. Text is merged through Velocity as it is added; filesets and
 * document links are stored as they are and become mail parts later. When a recipient has one
 * subtitle in total, createMails writes a plain body; otherwise it writes a catalog whose header
 * entries link to detail sections and back. All add calls must come before send, which builds
 * every mail first and then sends them.
 */
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SymbolicNames;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.velocity.util.VelocityUtils;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.SimpleTranslator;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.Log;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.MailEnvelope;
import com.cyteto.v20.mail.mail2.MailPart;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.base.SimpleMail;
import com.cyteto.v20.mail.mail2.base.SimpleMailEnvelope;
import com.cyteto.v20.mail.mail2.base.SimpleMailPart;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.StringList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class CollectedMailsImpl implements CollectedMails {

    /**
     * Used to log mail parts that fail to build, so one bad file does not stop the rest of the
     * mail.
     */
    private final static Logger logger = Logger.getLogger( "bsm.timeserver" );

    /**
     * Recipients are HashMap keys, so grouping depends on MailRecipient's equals and hashCode, and
     * the recipient order in createMails is unspecified.
     */
    private Map<MailRecipient, SortedMap<String, SortedMap<String, List<Object>>>> recipients =
            new HashMap<MailRecipient, SortedMap<String, SortedMap<String, List<Object>>>>();
    private MailRecipient sender;
    private Application application;


    public CollectedMailsImpl(
            Application application,
            MailRecipient sender ) {
        this.application = application;
        this.sender = sender;
    }


    /**
     * Subject, subtitle and text are merged per recipient before storing, and a null becomes "",
     * so this overload never stores a null key.
     */
    @Override
    public void add(
            MailRecipient recipient,
            String subject, String subTitle,
            String messagePart ) {

        subject = mergeText( application, recipient, subject );
        subTitle = mergeText( application, recipient, subTitle );
        messagePart = mergeText( application, recipient, messagePart );

        addInternal( recipient, subject, subTitle, messagePart );
    }


    /**
     * Subject and subtitle are used as given, without merging, so they share a group with text
     * parts only when they equal the merged strings of the text overload.
     */
    @Override
    public void add(
            MailRecipient recipient,
            String subject,
            String subTitle,
            Fileset files ) {

        addInternal( recipient, subject, subTitle, files );
    }


    @Override
    public void add( MailRecipient recipient, String subject, String subTitle, DocumentLink reference ) {
        addInternal( recipient, subject, subTitle, reference );
    }


    @Override
    public Set<MailRecipient> getRecipients() {
        return recipients.keySet();
    }


    /**
     * The recipient must have been added: for an unknown one the map lookup gives null and keySet
     * throws NullPointerException. The same holds for the two getters below, for the subject and
     * the subtitle as well.
     */
    @Override
    public Set<String> getSubjects( MailRecipient user ) {
        return recipients.get( user ).keySet();
    }


    @Override
    public Set<String> getSubTitles( MailRecipient user, String subject ) {
        return recipients.get( user ).get( subject ).keySet();
    }


    @Override
    public List<Object> getMessageParts( MailRecipient user, String subject, String subTitle ) {
        return recipients.get( user ).get( subject ).get( subTitle );
    }


    /**
     * Sums the subtitles over all subjects; subjects holding 1 and 2 subtitles give 3, which makes
     * createMails use a catalog.
     */
    @Override
    public int totalSubTitles( MailRecipient user ) {
        int result = 0;
        for ( String subject : getSubjects( user ) ) {
            result += getSubTitles( user, subject ).size();
        }
        return result;
    }


    /**
     * Missing levels are created on demand, and parts are appended, never replaced, so repeated
     * adds keep every part in the order added. The TreeMaps use natural ordering, so a null
     * subject or subtitle from the non-text overloads throws NullPointerException.
     */
    private void addInternal( MailRecipient recipient, String subject, String subTitle, Object messagePart ) {

        SortedMap<String, SortedMap<String, List<Object>>> subjects = recipients.get( recipient );
        if ( subjects == null ) {
            subjects = new TreeMap<String, SortedMap<String, List<Object>>>();
            recipients.put( recipient, subjects );
        }

        SortedMap<String, List<Object>> subTitles = subjects.get( subject );
        if ( subTitles == null ) {
            subTitles = new TreeMap<String, List<Object>>();
            subjects.put( subject, subTitles );
        }

        List<Object> parts = subTitles.get( subTitle );
        if ( parts == null ) {
            parts = new ArrayList<Object>();
            subTitles.put( subTitle, parts );
        }
        parts.add( messagePart );

    }


    /**
     * The template sees two names: "application", and "user" holding the recipient's caption
     * rather than a user object.
     */
    private static String mergeText(
            Application application,
            MailRecipient recipient, String text ) {

        if ( text == null ) {
            return "";
        }

        Map<String, Object> data = new HashMap<String, Object>();
        data.put( "application", application );
        data.put( "user", recipient.getCaption( application ) );
        return VelocityUtils.mergeString( application, text, data );
    }


    /**
     * The mailer comes from the server, not the application. All mails are built before the first
     * one is sent, in the order createMails returns them.
     */
    @Override
    public void send(
            SystemConfig systemConfig,
            DirectoryService directoryService,
            SymbolicNames symbolicNames, Log log ) {


        BsmMailer mailSender = Server.getServer().getComponentOfType( BsmMailer.class );

        List<Mail> mails = createMails( systemConfig, directoryService, symbolicNames, log );
        Iterator<Mail> i = mails.iterator();
        while ( i.hasNext() ) {
            Mail mail = i.next();
            mailSender.send( mail, log );
        }


    }


    /**
     * Builds one mail per recipient, sent from and replying to the sender. Messages are in the
     * recipient user's language, or the application's when there is no user or it has no language.
     */
    private List<Mail> createMails(
            SystemConfig systemConfig,
            DirectoryService directoryService,
            SymbolicNames symbolicNames, Log log ) {

        List<Mail> mails = new ArrayList<Mail>();

        Captions captions = Captions.getInstance();
        Locale locale = application.getLocale();

        // Shared by all recipients in one call and never reset, so anchor names such as "Report_0"
        // and "Report_1" stay unique across the whole call.
        int catalogIndex = 0;

        // for each unique recipient...
        for ( MailRecipient recipient : getRecipients() ) {

            // negotiate language
            User user = recipient.getUser();
            String language = null;
            if ( user != null ) {
                language = user.getLanguage();
            }
            if ( language == null ) {
                language = application.getLanguage();
            }
            Translator translator = new SimpleTranslator( language, captions, locale );


            // obtain all subject(s)
            Set<String> subjects = getSubjects( recipient );

            // if more than one sub title exists -> merge to one mail with catalog/anchor(s)
            boolean useCatalog = totalSubTitles( recipient ) > 1;


            // create mail's title
            String globalSubject = "";
            // A single subject becomes the mail's subject; with several subjects a translated
            // generic caption is used instead.
            if ( subjects.size() == 1 ) {
                globalSubject = subjects.iterator().next(); // exactly one subject -> subject becomes global one 
            }
            else {
                globalSubject = translator.getCaption( "TimedActions", "Projectile MetaMail" ); // more than one subject -> "multiple mails"
            }

            // Each mail has exactly one recipient.
            MailEnvelope envelope = new SimpleMailEnvelope( sender );
            envelope.setReplyTo( sender );
            envelope.addRecipient( recipient );

            Mail mail = new SimpleMail(
                    application,
                    envelope,
                    globalSubject,
                    Mail.TYPE_MAIL );

            // Each list joins its entries with this separator. mailBody serves plain mode; header
            // and catalog serve catalog mode only.
            StringList mailBody = new StringList( "\n$eml$<br>\n" );
            StringList catalog = new StringList( "\n$eml$<br>\n" );
            StringList header = new StringList( "\n$eml$<br>\n" );

            header.add( translator.getCaption( "TimedActions", "Projectile Mail Catalog" ) );
            header.add( translator.getCaption( "TimedActions", "Messages about the following subjects have been created for you" ) + ":" );

            String subject;
            String subTitle;

            // Read from a system property that defaults to "1". When it is true, attachments in
            // plain mode are held back and added after the body part; when false they are added at
            // once, before the body. Catalog mode ignores this flag.
            boolean sortMailParts = Value.toBoolean( System.getProperty( "mail.parts.referencesAfterBody", "1" ) );
            List<MailPart> parts = new ArrayList<>();
            for ( Iterator<String> i = subjects.iterator(); i.hasNext(); ) {

                // for each subject...
                subject = i.next();

                // The header grows for every subject even in plain mode, but it is written out
                // only when a catalog is used.
                header.add( "" );
                header.add( subject );

                for ( Iterator<String> j = getSubTitles( recipient, subject ).iterator(); j.hasNext(); ) {

                    // for each sub title...
                    subTitle = j.next();

                    // Plain mode: the subtitle line is followed by its text parts, and all other
                    // parts become attachments.
                    if ( !useCatalog ) {
                        // simply append (if no catalog is required)
                        mailBody.add( subTitle );

                        for ( Iterator<Object> k = getMessageParts(
                                recipient,
                                subject,
                                subTitle ).iterator(); k.hasNext(); ) {

                            // for each message part...
                            Object mailPart = k.next();

                            if ( mailPart instanceof String ) {
                                mailBody.add( (String)mailPart );
                            }
                            else {
                                if ( mailPart instanceof File ) {
                                    try {
                                        if ( sortMailParts ) {
                                            parts.add( new SimpleMailPart(
                                                    (File)mailPart ) );
                                        }
                                        else {
                                            mail.addPart( new SimpleMailPart(
                                                    (File)mailPart ) );
                                        }
                                    } catch ( Exception ex ) {
                                        // A part that fails to build is logged and skipped; the
                                        // remaining parts and the mail itself still go out.
                                        logger.error( ex.getMessage(), ex );
                                    }
                                }
                                else {
                                    if ( mailPart instanceof Fileset ) {
                                        Fileset fileset = (Fileset)mailPart;
                                        // Each file of the set becomes its own part, so one
                                        // failing file does not drop the others.
                                        for ( int m = 0; m < fileset.size(); m++ ) {
                                            try {
                                                File file = fileset.get( m );
                                                if ( sortMailParts ) {
                                                    parts.add( new SimpleMailPart(
                                                            file ) );
                                                }
                                                else {
                                                    mail.addPart( new SimpleMailPart(
                                                            file ) );
                                                }
                                            } catch ( Exception ex ) {
                                                logger.error( ex.getMessage(), ex );
                                            }
                                        }
                                    }
                                    else {
                                        // Parts of any other type are ignored in plain mode.
                                        if ( mailPart instanceof DocumentLink ) {
                                            if ( sortMailParts ) {
                                                parts.add( new SimpleMailPart(
                                                        (DocumentLink)mailPart ) );
                                            }
                                            else {
                                                mail.addPart( new SimpleMailPart(
                                                        (DocumentLink)mailPart ) );
                                            }
                                        }
                                    }
                                }
                            }

                        }

                    }
                    else {
                        // ... otherwise append to catalog
                        String linkName = subject + "_" + catalogIndex++;
                        // Header and catalog are linked both ways: subject "Report" with index 3
                        // gives a header anchor "Report_3_top" that links to "Report_3_detail",
                        // and the detail section ends with a link back to "Report_3_top".
                        header.add( "$eml$<a name=\"" + linkName + "_top\" >" );
                        header.add( "$eml$<a href=\"#" + linkName + "_detail\" >" + subTitle + "</a>" );

                        catalog.add( "" );
                        catalog.add( "$eml$<hr><a name=\"" + linkName + "_detail\">" );
                        catalog.add( subTitle );
                        catalog.add( "" );

                        for ( Iterator<Object> k = getMessageParts(
                                recipient,
                                subject,
                                subTitle ).iterator(); k.hasNext(); ) {

                            Object mailPart = k.next();

                            // In catalog mode attachments are always added at once, ahead of the
                            // single text part added after the loop.
                            if ( mailPart instanceof File ) {
                                try {
                                    mail.addPart( new SimpleMailPart(
                                            (File)mailPart ) );
                                } catch ( Exception ex ) {
                                    logger.error( ex.getMessage(), ex );
                                }
                            }
                            else {
                                if ( mailPart instanceof Fileset ) {
                                    Fileset fileset = (Fileset)mailPart;
                                    for ( int m = 0; m < fileset.size(); m++ ) {
                                        try {
                                            File file = fileset.get( m );
                                            mail.addPart( new SimpleMailPart(
                                                    file ) );
                                        } catch ( Exception ex ) {
                                            logger.error( ex.getMessage(), ex );
                                        }
                                    }
                                }
                                else {
                                    if ( mailPart instanceof DocumentLink ) {
                                        mail.addPart( new SimpleMailPart(
                                                (DocumentLink)mailPart ) );
                                    }
                                    else {
                                        // Any part that is not a file, fileset or link is taken as
                                        // text, which the text overload of add stores as a merged
                                        // String.
                                        catalog.add( (String) mailPart );
                                    }
                                }
                            }

                        }

                        catalog.add( "" );
                        catalog.add( "$eml$<a href=\"#" + linkName + "_top\" >" + translator.getCaption( "TimedActions", "Back to List" ) + "</a>" );
                    }
                }

            }

            // Catalog mode sends header and catalog together as one part, after all the
            // attachments. Plain mode adds the body first and then any held-back parts.
            if ( useCatalog ) {
                catalog.add( "" );
                mail.addPart( new SimpleMailPart(
                        header.toString() + "\n" + catalog.toString(),
                        true ) );
            }
            else {
                mail.addPart( new SimpleMailPart( mailBody.toString(), true ) );
                Iterator<MailPart> i = parts.iterator();
                while ( i.hasNext() ) {
                    try {
                        mail.addPart( i.next() );
                    } catch ( Exception ex ) {
                        // A held-back part that fails to be added is logged, and the remaining
                        // parts are still added.
                        logger.error( ex.getMessage(), ex );
                    }
                }
            }


            mails.add( mail );

        }

        return mails;

    }


}
