/*
 * Builds a table view of one document's recorded change history, newest event first. Each row
 * shows an event's age, timestamp, type icon, type caption and user, with buttons for details and
 * for the document as it stood at that event. The nested manager runs one datastore query when it
 * is constructed, groups the returned entries into events and chains them from newest to oldest;
 * install walks that chain through findLast. While walking, install applies each event's entries
 * to a working document built from the host document, so an expanded event can show each field's
 * stored value beside the working document's value. Details toggles currentIndex and rebuilds the
 * view through clear, install and reopen, while the historic-document button replays the kept
 * events into a separate document and shows it.
 */
package com.cyteto.v20.history;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The grid has seven columns: age, timestamp, icon, event type, user, details button and
 * historic-document button. Row 0 holds the header, row 2 holds the column captions and events
 * start at row 3.
 */
public class HistoryView extends View implements History {

    private Document hostDocument;
    /**
     * Events in the order install met them, newest first. The index into this list is the suffix i
     * used in component names and action commands, so it must be refilled in the same order on
     * each rebuild.
     */
    private List<HistoryEvent> events;
    /**
     * Index of the event whose field differences are expanded, or -1 for none. It is not reset by
     * install, so the expansion carries over across rebuilds.
     */
    private int currentIndex = -1;
    private DirectoryService directoryService;
    /**
     * Display names keyed by user id for the life of this view. Failed lookups are stored too, so
     * each id is resolved at most once.
     */
    private Map<Integer, String> userNamesCache = new HashMap<>();


    /**
     * Builds the whole component grid at once, so hostDocument and directoryService must be
     * assigned before install reads them.
     */
    public HistoryView( Application application,
        Document hostDocument,
        DirectoryService directoryService ) {
        super( application, new Gui5Ref( "History", hostDocument ) );
        this.hostDocument = hostDocument;
        this.directoryService = directoryService;
        install();
    }


    /**
     * Creates every component and registers the action listener. It runs again after each Details
     * toggle, so it starts from a fresh history manager and rebuilds the event list and diff
     * values from scratch.
     */
    private void install() {
        // The datastore is queried here, so every install, including every rebuild, reads the
        // history anew.
        HistoryManagerGuiFacade history = new AlternativeHistoryManager( hostDocument );
        DocumentLink link = new DocumentLink( hostDocument );
        Document document = getDocument();
        final Color shaded1 = application.getSystemProperty( "Shaded1" ).colorValue();
        final Color shaded2 = application.getSystemProperty( "Shaded2" ).colorValue();
        final Color shaded3 = application.getSystemProperty( "Shaded3" ).colorValue();
        // Used as the view caption and, wrapped in STRONG, as the header label. That label is not
        // auto-translated because it already holds the localized word and the document's display
        // name.
        String header = application.getCaption( "History", "History" ) + " " + hostDocument.getDisplayName();

        setComponentSpacing( 2 );
        setName( "History" );
        setCaption( header );

        ViewComponent c = null;
        // The header spans all seven columns; row 1 stays empty as a gap before the captions in
        // row 2.
        c = createViewComponent( LABEL, "Header", 0, 0, 7, 1 );
        ( (LabelComponent)c ).setCaption( "<STRONG>" + header + "</STRONG>" );
        ( (LabelComponent)c ).setFontSize( 2 );
        ( (LocalizeableComponent)c ).setAutoTranslate( false );
        c.setBackgroundColor( shaded2 );
        int row = 2;

        // Caption age, timestamp...
        c = createViewComponent( LABEL, "Caption_Age", 0, row, 1, 1 );
        ( (LabelComponent)c ).setCaption( "Age" );
        ( (LocalizeableComponent)c ).setAutoTranslate( true );
        c.setBackgroundColor( shaded2 );
        c = createViewComponent( LABEL, "Caption_Timestamp", 1, row, 1, 1 );
        ( (LabelComponent)c ).setCaption( "Timestamp" );
        ( (LocalizeableComponent)c ).setAutoTranslate( true );
        c.setBackgroundColor( shaded2 );
        c = createViewComponent( LABEL, "Caption_HistoryIcon", 2, row, 1, 1 );
        ( (LabelComponent)c ).setCaption( "" );
        c.setBackgroundColor( shaded2 );
        c = createViewComponent( LABEL, "Caption_HistoryEvent", 3, row, 1, 1 );
        ( (LabelComponent)c ).setCaption( "HistoryEvent" );
        ( (LocalizeableComponent)c ).setAutoTranslate( true );
        c.setBackgroundColor( shaded2 );
        c = createViewComponent( LABEL, "Caption_User", 4, row, 1, 1 );
        ( (LabelComponent)c ).setCaption( "User" );
        ( (LocalizeableComponent)c ).setAutoTranslate( true );
        c.setBackgroundColor( shaded2 );
        c = createViewComponent( LABEL, "Caption_Details", 5, row, 1, 1 );
        ( (LabelComponent)c ).setCaption( "Details" );
        ( (LocalizeableComponent)c ).setAutoTranslate( true );
        c.setBackgroundColor( shaded2 );
        c = createViewComponent( LABEL, "Caption_HistoricDocument", 6, row, 1, 1 );
        ( (LabelComponent)c ).setCaption( "HistoricDocument" );
        ( (LocalizeableComponent)c ).setAutoTranslate( true );
        c.setBackgroundColor( shaded2 );

        // Refilled on every install so its indexes match the components created below.
        events = new ArrayList<HistoryEvent>();
        // Null when the host document has no history entries, in which case only the header and
        // caption rows are built.
        HistoryEvent event = history.findLast( application, link );
        row = 3;
        // The end of the period is fixed once to now and only the start moves per event, so every
        // age is measured from the same instant.
        TimePeriod age = new TimePeriod( null, new DateTime() );
        // Working document built from the host document. Each event's entries are applied to it
        // after that event's rows are built, so while event i is processed it reflects events 0 to
        // i-1.
        Document currentHistoricDocument = new Document( hostDocument, true, false );
        while ( event != null ) {

            events.add( event );
            // Index of this event in events, used as the suffix of its component names and action
            // commands.
            int i = events.size() - 1;

            // Age
            age.setStart( new DateTime( event.getTimestamp() ) );
            c = createViewComponent( LABEL, "Age_" + i, 0, row, 1, 1 );
            ( (LocalizeableComponent)c ).setAutoTranslate( false );
            ( (LabelComponent)c ).setCaption( age.toString( TimePeriod.AGE_FORMAT ) );
            // Even grid rows get Shaded1 and odd rows get Shaded3. Shading follows the grid row,
            // including rows taken by an expanded event, not the event index.
            c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

            // Timestamp
            c = createViewComponent( LABEL, "Timestamp_" + i, 1, row, 1, 1 );
            ( (LocalizeableComponent)c ).setAutoTranslate( false );
            ( (LabelComponent)c ).setCaption( new DateTime( event.getTimestamp() ).getDateTimeString() );
            c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

            // Icon
            String icon = null;
            // Events of any other type leave icon null.
            if( event.getType() == CREATED ) {
                icon = "new_i1_16.gif";
            } else if( event.getType() == CHANGED ) {
                icon = "editmode_i1_16.gif";
            } else if( event.getType() == DELETED ) {
                icon = "delete_i1_16.gif";
            }
            c = createViewComponent( LABEL, "Icon_" + i, 2, row, 1, 1 );
            ( (LabelComponent)c ).setImage( icon );
            c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

            // History event
            c = createViewComponent( LABEL, "HistoryEvent_" + i, 3, row, 1, 1 );
            ( (LocalizeableComponent)c ).setAutoTranslate( false );
            // A change event's caption gets its entry count appended, e.g. a change of three
            // fields reads as the localized type name followed by " (3)".
            String caption = application.getCaption( "History", HistoryManager.typeName( event.getType() ) );
            if( event.getType() == CHANGED ) {
                caption += " (" + event.size() + ")";
            }
            ( (LabelComponent)c ).setCaption( caption );
            c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

            // User
            c = createViewComponent( LABEL, "User_" + i, 4, row, 1, 1 );
            ( (LocalizeableComponent)c ).setAutoTranslate( false );
            ( (LabelComponent)c ).setCaption( getUserName( event.getUser() ) );
            c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

            // Details
            if( event.getType() == CHANGED || event.getType() == DELETED ) {
                // Only change and delete events get a Details button; its command carries the
                // index i, which the listener parses back.
                c = createViewComponent( BUTTON, "Details_" + i, 5, row, 1, 1 );
                ( (ButtonComponent)c ).setOnAction( "actionEvent:Details_" + i );
                ( (LabelComponent)c ).setImage( "more_b1_lightgray_16.gif" );
                ( (LabelComponent)c ).setToolTip( "Details" );
                c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );
            }

            // Historic document
            c = createViewComponent( BUTTON, "HistoricDocument_" + i, 6, row, 1, 1 );
            ( (ButtonComponent)c ).setOnAction( "actionEvent:HistoricDocument_" + i );
            ( (LabelComponent)c ).setImage( "history_b1_lightgray_16.gif" );
            ( (LabelComponent)c ).setToolTip( "HistoricDocument" );
            c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

            // For the selected event, show the field differences
            if( i == currentIndex ) {
                // The expanded block starts two rows below the event row. E.g. an event expanded
                // at row 3 puts its captions at row 5 and its entries at rows 6 and 7, and after
                // the trailing increments the next event starts at row 10.
                row += 2;
                c = createViewComponent( LABEL, "CaptionField_" + i, 1, row, 1, 1 );
                ( (LocalizeableComponent)c ).setAutoTranslate( true );
                c.setBackgroundColor( shaded2 );
                ( (LabelComponent)c ).setCaption( "Field" );
                c = createViewComponent( LABEL, "CaptionOldValue_" + i, 2, row, 3, 1 );
                ( (LocalizeableComponent)c ).setAutoTranslate( true );
                c.setBackgroundColor( shaded2 );
                ( (LabelComponent)c ).setCaption( "OldValue" );
                c = createViewComponent( LABEL, "CaptionNewValue_" + i, 5, row, 3, 1 );
                ( (LocalizeableComponent)c ).setAutoTranslate( true );
                c.setBackgroundColor( shaded2 );
                ( (LabelComponent)c ).setCaption( "NewValue" );
                row++;
                // Numbering uses j + 1, so an entry skipped below leaves a gap in the numbers.
                for( int j = 0; j < event.size(); j++ ) {
                    HistoryEntry eventEntry = event.get( j );
                    String field = eventEntry.getField();
                    // Entries for fields the host document does not have are skipped and take no
                    // grid row.
                    if( hostDocument.hasValue( field ) ) {
                        Value value = eventEntry.getValue();
                        c = createViewComponent( LABEL, "Entry_" + i + "_" + j, 1, row, 1, 1 );
                        ( (LocalizeableComponent)c ).setAutoTranslate( false );
                        ( (LabelComponent)c ).setCaption( ( j + 1 ) + ". " + hostDocument.getCaption( field ) );
                        c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );
                        // Defaults to "Value." plus the field name unless the host field defines
                        // its own CaptionsCategory property.
                        String captionsCategory = "Value." + field;
                        if( hostDocument.getProperty( field, "CaptionsCategory" ) != null ) {
                            captionsCategory = hostDocument
                                .getProperty( field, "CaptionsCategory" ).stringValue();
                        }
                        // These host field properties are carried onto both diff values below,
                        // when set, so the read-only fields get the same display settings.
                        Value autoTranslate = hostDocument.getProperty( field, "AutoTranslate" );
                        Value collection = hostDocument.getProperty( field, "Collection" );
                        Value query = hostDocument.getProperty( field, "Query" );
                        String valueName = "Value_" + i + "_" + j;
                        try {
                            // The view document may still hold this value from an earlier build,
                            // so it is removed before being added again.
                            if( document.hasValue( valueName ) ) {
                                getDocument().removeValue( valueName );
                            }
                            // The old-value column shows the value stored in the history entry,
                            // disabled against editing.
                            getDocument().addValue( valueName, value, false );
                            getDocument().setProperty( valueName, "Enabled", new Value( false ) );
                            if( autoTranslate != null ) {
                                getDocument().setProperty( valueName, "AutoTranslate", autoTranslate );
                            }
                            getDocument().setProperty(
                                valueName,
                                "CaptionsCategory",
                                new Value( captionsCategory ) );
                            if( collection != null ) {
                                getDocument()
                                    .setProperty( valueName, "Collection", new Value( collection ) );
                            }
                            if( query != null ) {
                                getDocument().setProperty( valueName, "Query", new Value( query ) );
                            }
                            // Multi-line strings get a text area 50 columns wide; everything else
                            // keeps one row.
                            int rows = calculateRows( value );
                            if( rows > 1 ) {
                                getDocument().setProperty( valueName, "TextColumns", new Value( 50 ) );
                            }
                            getDocument().setProperty( valueName, "TextRows", new Value( rows ) );
                            getDocument()
                                .setProperty( valueName, "DefaultExpanded", new Value( true ) );
                        } catch( Exception e ) {
                            // A failure while preparing the value is only logged; the field
                            // component is still created below.
                            application.log( e );
                        }
                        c = createViewComponent( FIELD, valueName, 2, row, 3, 1 );
                        c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );
                        // Same preparation for the new-value column, whose value comes from the
                        // working document instead of the entry.
                        valueName = "NewValue_" + i + "_" + j;
                        try {
                            if( document.hasValue( valueName ) ) {
                                getDocument().removeValue( valueName );
                            }
                            // Read before this event's entries are applied at the end of the loop
                            // body, so it shows the field as the newer events left it.
                            Value historicValue = currentHistoricDocument.getValue( field );
                            getDocument().addValue( valueName, new Value( historicValue ), false );
                            getDocument().setProperty( valueName, "Enabled", new Value( false ) );
                            if( autoTranslate != null ) {
                                getDocument().setProperty( valueName, "AutoTranslate", autoTranslate );
                            }
                            getDocument().setProperty(
                                valueName,
                                "CaptionsCategory",
                                new Value( captionsCategory ) );
                            if( collection != null ) {
                                getDocument()
                                    .setProperty( valueName, "Collection", new Value( collection ) );
                            }
                            if( query != null ) {
                                getDocument().setProperty( valueName, "Query", new Value( query ) );
                            }
                            int rows = calculateRows( historicValue );
                            if( rows > 1 ) {
                                getDocument().setProperty( valueName, "TextColumns", new Value( 50 ) );
                            }
                            getDocument().setProperty( valueName, "TextRows", new Value( rows ) );
                            getDocument()
                                .setProperty( valueName, "DefaultExpanded", new Value( true ) );
                        } catch( Exception e ) {
                            application.log( e );
                        }
                        c = createViewComponent( FIELD, valueName, 5, row, 3, 1 );
                        c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );
                        row += 1;
                    }
                }
                // One blank row closes the expanded block.
                row += 1;
            }

            // Applied whether or not the event is expanded, so the working document stays in step
            // for the next, older event.
            for( int j = 0; j < event.size(); j++ ) {
                HistoryEntry entry = event.get( j );
                entry.apply( currentHistoricDocument );
            }
            // Moves to the next older event; null ends the loop.
            event = history.findLast( application, link, event );
            row += 1;
        }

        // Registered on every install. The listener reads currentIndex and events from the
        // enclosing view, so it sees the latest build.
        setActionListener( new ExtendedActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) throws Exception {
                if( e.getActionCommand().startsWith( "Details_" ) ) {
                    // "Details_" is 8 characters, so for the command Details_4 the substring is
                    // "4".
                    int index = Value.toInt( e.getActionCommand().substring( 8 ) );
                    // Clicking the expanded event again collapses it; clicking another event moves
                    // the expansion there.
                    if( index == currentIndex ) {
                        currentIndex = -1;
                    } else {
                        currentIndex = index;
                    }
                    // The grid is rebuilt from scratch because expanding shifts the rows of every
                    // later event.
                    clear();
                    install();
                    reopen();
                } else if( e.getActionCommand().startsWith( "HistoricDocument_" ) ) {
                    // "HistoricDocument_" is 17 characters, leaving only the index digits.
                    int index = Value.toInt( e.getActionCommand().substring( 17 ) );
                    HistoricDocument historicDocument = new HistoricDocument( hostDocument );
                    // Replays events from the newest up to and including the clicked one, e.g.
                    // index 2 applies events 0, 1 and 2 in that order.
                    for( int i = 0; i <= index; i++ ) {
                        HistoryEvent event = events.get( i );
                        historicDocument.apply( event );
                    }
                    historicDocument.createGUI();
                    application.show( historicDocument );
                }
            }

        } );

    }


    /**
     * Under the gui5 client, the current reply closes this view's reference and the cached JSON is
     * dropped before the view is shown again. Otherwise the view is simply redisplayed.
     */
    private void reopen() {
        if( application.gui5() ) {
            Gui5Application gui5app = (Gui5Application)application;
            Reply reply = gui5app.getCurrentTransaction();
            reply.close( getRef() );
            setGui5Json( null );
            application.show( this );
        } else {
            redisplay();
        }
    }


    /**
     * Returns 1 for non-strings, null strings and strings without a newline, otherwise the newline
     * count plus 2. E.g. "a\nb\nc" has two newlines and gets 4 rows.
     */
    private int calculateRows( Value value ) {
        if( value.getType() == Value.STRING ) {
            String stringValue = value.stringValue();
            if( stringValue != null ) {
                int result = StringUtils.countMatches( stringValue, "\n" );
                if( result == 0 ) {
                    return 1;
                } else {
                    return 2 + result;
                }
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }


    /**
     * Uses the user's description, replaced by the directory DisplayName property when that is not
     * null.
     */
    private String getUserName( Integer userId ) {
        String userName = userNamesCache.get( userId );
        if( userName == null ) {
            // Kept only if the user lookup itself throws. If the directory lookup throws
            // afterwards, the description already assigned is used.
            userName = "???";
            try {
                User user = application.getAccessManager().getUserById( application.getClientId(), userId );
                userName = user.getDescription();
                String displayName = directoryService.getProperty( application.getClientId(), user, "DisplayName" );
                if( displayName != null ) {
                    userName = displayName;
                }
            } catch( Exception e ) { }
            // Cached whatever the outcome, so later rows for the same id reuse it.
            userNamesCache.put( userId, userName );
        }

        return userName;
    }


    /**
     * Builds the whole event chain from one query at construction and then answers findLast from
     * memory.
     */
    private class AlternativeHistoryManager implements HistoryManagerGuiFacade {

        /**
         * Maps each event to the next older one. The newest is held in mostRecentEvent, and the
         * oldest has no entry, which ends the chain.
         */
        private Map<HistoryEvent, HistoryEvent> histEvents = new HashMap<HistoryEvent, HistoryEvent>();
        private HistoryEvent mostRecentEvent = null;


        /**
         * Entries arrive newest first by Timestamp, then Millis, then Type; consecutive entries
         * sharing all three values form one event.
         */
        AlternativeHistoryManager( Document document ) {
            Application sessionApplication = document.getApplication();

            EncodingManager encodingManager = EncodingManager.getInstance();
            Query query = new Query();
            query.setClientId( sessionApplication.getClientId() );
            query.setType( "Entry" );
            query.setAccessControl( false );
            query.add( Query.exp( "Document", "=", new Value( document.createDocumentLink() ) ) );
            query.descend( "Timestamp" );
            query.descend( "Millis" );
            query.descend( "Type" );

            CollectionDocument entries = null;
            Datastore datastore = sessionApplication.getDatastore( "History" );
            entries = datastore.query( query );

            CollectionDocument currEntries = new CollectionDocument( sessionApplication );
            HistoryEvent currEvent = null;
            DateTime currTimestamp = null;
            int currMillis = -1;
            // These starting values are never compared, because the grouping test below is skipped
            // while currTimestamp is still null on the first entry.
            byte currType = 4;
            for( Document entry : entries ) {
                // A change in timestamp, millis or type closes the entries gathered so far into an
                // event. E.g. two entries with equal timestamp and millis but different types
                // become two events.
                if( currTimestamp != null &&
                    ( !currTimestamp.equals( entry.dateTimeValue( "Timestamp" ) ) ||
                        currMillis != entry.intValue( "Millis" ) || currType != (byte)entry.intValue( "Type" ) ) ) {
                    HistoryEvent event = new HistoryEvent( currEntries, encodingManager );
                    // The first event closed is the newest; each later one is linked as the
                    // successor of the event before it.
                    if( mostRecentEvent == null ) {
                        mostRecentEvent = event;
                    } else {
                        histEvents.put( currEvent, event );
                    }
                    currEvent = event;
                    currEntries = new CollectionDocument( sessionApplication );
                }
                currEntries.addDocument( entry );
                currTimestamp = entry.dateTimeValue( "Timestamp" );
                currMillis = entry.intValue( "Millis" );
                currType = (byte)entry.intValue( "Type" );
            }
            // The last group is never closed inside the loop, so it becomes the oldest event here.
            // With no entries at all nothing is created and mostRecentEvent stays null.
            if( currEntries.getDocumentCount() > 0 ) {
                HistoryEvent event = new HistoryEvent( currEntries, encodingManager );
                if( mostRecentEvent == null ) {
                    mostRecentEvent = event;
                } else {
                    histEvents.put( currEvent, event );
                }
            }
        }


        /**
         * Starts the chain at the newest event.
         */
        @Override
        public HistoryEvent findLast( Application sessionApplication, DocumentLink link ) {
            return findLast( sessionApplication, link, null );
        }


        @Override
        public HistoryEvent findLast( Application sessionApplication, DocumentLink link, HistoryEvent event ) {
            // Null asks for the newest event; otherwise the next older event is returned, or null
            // after the oldest, taken only from the chain built in the constructor.
            if( event == null ) {
                return mostRecentEvent;
            } else {
                return histEvents.get( event );
            }
        }

    }

}
