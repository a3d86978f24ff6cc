/*
 * getSources picks the settings documents, getRecipients turns one of them into recipients, and
 * performAction runs the watch report once for each recipient. The texts go into the given
 * CollectedMails; nothing here sends them. The application's current user is shared state: each
 * run switches to the settings' user and puts the previous user back in finally, even when the
 * report fails.
 */
package com.cyteto.v20.watch;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.mail.mail2.recipient.EMailRecipient;
import com.cyteto.v20.mail.mail2.recipient.InternalMailRecpient;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.watch.WatchReport;
import com.cyteto.v20.report.watch.WatchReportResult;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedActionPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The plugin of the timed action WatchChecker: for each PersonalSettings document with a watch
 * (Watch1, a link to a report definition), it runs the watch as the settings' user over the
 * documents of the report's type and mails that user each result: title, value and the range the
 * value is in.
 */
public class WatchChecker implements TimedActionPlugin, ServerComponent {


    /**
     * The action is matched by the same constant that getPluginName returns.
     */
    public boolean doesHandle( PlannedAction action ) {
        return WatchUtils.TIMED_ACTION.equals( action.getPluginName() );
    }


    public boolean getSplitByUser() {
        return true;
    }


    /**
     * The settings' user: internally and, when the user has an address, by e-mail, else
     * internally instead.
     */
    public MailRecipient[] getRecipients( Application application, PlannedAction action, Document source,
            boolean addressHEInternal, boolean addressHEExternal ) {
        // getUser parses the settings' User link key as an int. A key that is not a number throws
        // here, and nothing in this method catches it.
        User user = getUser( application, source );
        List<MailRecipient> recipients = new ArrayList<>();
        if ( addressHEInternal ) {
            recipients.add( new InternalMailRecpient( application.getAccessManager(), user ) );
        }
        if ( addressHEExternal ) {
            String email = user.getEmail();
            // An address of only blanks counts as missing.
            if ( email != null && email.trim().length() > 0 ) {
                recipients.add( new EMailRecipient( email ) );
            } else {
                BsmLogger.logger.warn( "No email address found for user " + user );
                // If e-mail is wanted but there is no address, the user still gets the internal
                // mail, unless that recipient was already added above. If both flags are false,
                // the array is empty.
                if ( !addressHEInternal ) {
                    recipients.add( new InternalMailRecpient( application.getAccessManager(), user ) );
                }
            }
        }
        return recipients.toArray( new MailRecipient[recipients.size()] );
    }


    public void performAction( Application application, PlannedAction action, Document source,
            MailRecipient[] recipients, CollectedMails mails ) {
        // The report is generated anew for each recipient, so two recipients mean two runs.
        for ( MailRecipient recipient : recipients ) {
            performAction( application, action, source, recipient, mails );
        }
    }


    public void performAction( Application application, PlannedAction action, Document source,
            MailRecipient recipient, CollectedMails mails ) {
        User previous = application.getUser();
        // The query and the report below run as the settings' user, not as whoever was set before.
        application.setUser( getUser( application, source ) );
        try {
            // The Watch1 link of the settings document names the report definition to load.
            ReportDefinition definition = new ReportDefinition( application.getDocument( source.documentLinkValue( "Watch1" ) ) );
            Query query = Query.create( false, definition.getDocumentType() );
            DocumentList data = new DocumentList( application.perform( query, definition.getDatastore() ) );
            WatchReport report = new WatchReport( application, data, definition, null );
            report.generate( null );
            String subject = application.getCaption( "TimedActions", "Watch" );
            for ( WatchResult result : ( (WatchReportResult) report.createView( null ) ).getWatchResults() ) {
                // Each result adds two entries: the value caption, then the range text, which is
                // empty when the value lies below every range start.
                mails.add( recipient, subject, result.getTitle(), result.getValueCaption() );
                mails.add( recipient, subject, result.getTitle(), getRange( result ) );
            }
        } catch ( Exception ex ) {
            // Any failure is logged and swallowed. Entries already added stay in mails, and the
            // remaining recipients are still handled.
            application.log( ex );
        } finally {
            // Restoring here keeps the switched user from leaking into later work, including after
            // a failure.
            application.setUser( previous );
        }
    }


    /**
     * The range the value lies in: from the start of the last range that starts at or below it to
     * the start of the next one, with its colour.
     */
    private static String getRange( WatchResult result ) {
        List<WatchRange> ranges = result.getRanges();
        int i = ranges.size() - 1;
        // Walks down from the last range to the first one whose start is at or below the value.
        // This relies on the ranges being ordered by start. For starts 0, 50 and 80 with the value
        // 60, i ends at 1, giving "from" the caption of 50 "to" the caption of 80.
        while ( i >= 0 && ranges.get( i ).getStartValue().compareTo( result.getValue() ) > 0 ) {
            i--;
        }
        // No ranges, or a value below every start.
        if ( i < 0 ) {
            return "";
        }
        WatchRange range = ranges.get( i );
        String text = "from " + range.getStartCaption();
        // The last range has no upper bound, so a value of 80 or more gets only "from".
        if ( i + 1 < ranges.size() ) {
            text += " to " + ranges.get( i + 1 ).getStartCaption();
        }
        if ( range.getColor() != null ) {
            // getRGB also carries alpha in its top byte. The mask keeps 24 bits and %06x pads
            // them, so pure red prints as ff0000.
            text += " (" + String.format( "%06x", range.getColor().getRGB() & 0xffffff ) + ")";
        }
        return text;
    }


    /**
     * The PersonalSettings documents whose watch is set.
     */
    public Collection<Document> getSources( Application application, PlannedAction action ) {
        List<Document> sources = new ArrayList<>();
        // Every PersonalSettings document in the UserPref datastore is read; those whose Watch1 is
        // null are left out.
        for ( Document settings : application.perform( Query.create( false, "PersonalSettings" ), "UserPref" ) ) {
            if ( !settings.getValue( "Watch1" ).isNull() ) {
                sources.add( settings );
            }
        }
        return sources;
    }


    public String getPluginName() {
        return WatchUtils.TIMED_ACTION;
    }


    /**
     * The class has no fields, so there is nothing to reload.
     */
    public void reload() {
    }


    private static User getUser( Application application, Document settings ) {
        DocumentLink link = settings.documentLinkValue( "User" );
        // The client id comes from the settings document, the user id from the first key of its
        // User link.
        return application.getAccessManager().getUserById( settings.getClientId(), Integer.parseInt( link.getKey( 0 ) ) );
    }

}
