/*
 * Shows the subset of a given collection that matches a free-text search, in batches that grow on
 * request. The constructor builds a Collection document whose Entries list receives the hits, runs
 * the first search pass, and renders the layout from a view file. It then installs itself as
 * action listener, keeping the previous listener for commands it does not handle. The fields
 * current and max carry the search position and hit limit between calls to search, so a later pass
 * resumes where the previous one stopped.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.list.util.ListUtils;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This is a view displaying a search result.
 */
public class SearchResultView extends View
    implements ExtendedActionListener
{


    /**
     * Layout file loaded on every update and installed onto this view.
     */
    private static final String RAV_FILE = "config/views/Collection.rav";

    private ValueList collection;
    private ValueList result;
    private String freetext;
    private Query query;
    /**
     * Index of the next collection entry to examine; it persists between search calls.
     */
    private int current;
    /**
     * Hit limit for the current pass; it starts at 100 and doubles on each "ContinueYes".
     */
    private int max;
    private ExtendedActionListener originalActionListener;
    private ArchiveManagerContainer archives;


    /**
     * Constructor
     */
    public SearchResultView( Application application, ValueList collection,
                             String freetext,
                             ArchiveManagerContainer archives )
    {

        super( application, new UidRef() );

        this.collection = collection;
        this.freetext = freetext;
        this.archives = archives;
        this.current = 0;
        this.max = 100;
        this.query = null;

        // With an empty freetext no query is built, and search then returns at once without adding
        // any hits.
        if( !StringUtils.isEmpty( freetext )) {
            query = ListUtils.createQuickSearchQuery( application, freetext );
        }

        setDocument( application.createDocument( "Default", "Collection" ));

        document.setProperty( "Action_DeleteSelected", Value.create( "actionEvent:DeleteSelected" ));
        document.setProperty( "Entries", "ShowDocumentTypes", Value.create( true ));
        document.setProperty( "Entries", "DefaultExpanded", Value.create( true ));
        document.setProperty( "Entries", "ShowQuickSearch", Value.create( true ));

        // Hits are added directly to this list, so the document's Entries field shows them.
        this.result = document.collectionValue( "Entries" );

        document.setValue( "Description", new LocalizedString(
                "System", "contains '$0'", freetext ).toString( application ));

        // The first pass runs before update, so the first rendering already contains its hits.
        ViewDialog continueDialog = search();
        update();

        // The existing listener is saved before this view replaces it, so unhandled commands can
        // still be forwarded to it.
        findActionListener();
        originalActionListener = actionListener;
        setActionListener( this );

        // The continue question is shown only after this view is the listener, so the answer
        // reaches actionPerformed.
        if( continueDialog != null ) {
            showDialog( continueDialog );
        }

    }


    /**
     * Updates the UI content
     */
    private void update()
    {

        // A missing or unreadable layout file is logged and the view is left without a redisplay.
        try {
            RapidView rapidView = new RapidView(
                    application, new FileInputStream( Fullname.fullname( RAV_FILE )));
            rapidView.install( this );
            redisplay();
        } catch( IOException ex ) {
            application.log( ex );
        }

    }


    public void actionPerformed( ActionEvent e )
        throws Exception
    {

        // Yes to the continue question: the limit doubles (100, then 200, then 400) and search
        // resumes from current, possibly asking again.
        if( e.getActionCommand().equals( "ContinueYes" )) {

            max = max * 2;

            ViewDialog continueDialog = search();
            if( continueDialog != null ) {
                showDialog( continueDialog );
            }
            redisplay();

        } else if( e.getActionCommand().startsWith( "Continue" )) {

            // Ignore non-yes (is ignored anyway)

        } else if( e.getActionCommand().equals( "DeleteSelected" )) {

            // Nothing selected means no delete dialog is opened.
            ValueList toDelete = document.collectionValue( "Entries" ).getSelected();
            if( toDelete.size() == 0 ) {
                return;
            }

            // Delete the selected documents

            ExtendedActionListener afterDelete = new ExtendedActionListener() {
                @Override
                public void actionPerformed( ActionEvent e )
                    throws Exception
                {
                    if( e.getActionCommand().equals( "OK" )) {
                        try {
                            DeleteSelectionDialog dialog = (DeleteSelectionDialog) e.getSource();
                            // Only on "OK", entries the dialog reports as deleted are removed from
                            // the displayed list, which may be fewer than were selected.
                            ValueList collection = document.collectionValue( "Entries" );
                            ValueList deleted = dialog.getDeleted();
                            for( int i=0; i<deleted.size(); i++ ) {
                                collection.remove( deleted.get( i ));
                            }
                        } catch( Exception ex ) {
                            // Errors while removing entries are ignored
                        }
                    }
                }
            };
            // The removal happens later in afterDelete, when the delete dialog sends its result.
            application.show( new DeleteSelectionDialog( application, afterDelete, toDelete, archives ));

        } else {

            // Default return

            if( originalActionListener != null ) {
                // Any command not handled here goes to the listener that was in place before the
                // constructor replaced it.
                originalActionListener.actionPerformed( e );
            }

        }

    }


    /**
     * Runs the search as far as max is given.
     *
     * @return an YesNo dialog, if max results have been found, otherwise null
     */
    public ViewDialog search()
    {

        // Without a query (empty freetext) there is nothing to search.
        if( query == null ) {
            return null;
        }

        // Scans from the saved position; a pass ends either at the end of the collection or when
        // the hit count reaches max.
        while( current < collection.size() ) {

            Value value = collection.get( current );

            // Cannot search null values

            if( !value.isNull() ) {

                // Document links are loaded and tested with the query; all other values are
                // matched by a plain substring test of freetext.
                if( value.getType() == Value.DOCUMENT_LINK ) {

                    Document document = null;
                    try {
                        // A document that fails to load stays null and is skipped without counting
                        // as a hit.
                        document = application.getDocument( value.documentLinkValue());
                    } catch( Exception ex ) {
                        // Documents that cannot be loaded are skipped
                    }

                    if( document != null ) {

                        if( query.evaluateDocument( document )) {

                            result.add( value );

                        }

                    }

                } else {

                    if( value.stringValue().indexOf( freetext ) != -1 ) {

                        result.add( value );

                    }

                }

                // Check, if already max documents found

                if( result.size() >= max ) {

                    // Advanced before returning so the next pass starts after this entry rather
                    // than testing it again; for example, with max 100, the 100th hit at index 250
                    // leaves current at 251.
                    current++;

                    LocalizedString question = new LocalizedString( "System",
                            "$0 documents were found already. Continue search?", "" + result.size());

                    return new ViewDialog(
                            ViewDialog.CONFIRM,
                            question.toString( application ),
                            "actionEvent:Continue",
                            ViewDialog.yesNoOptions(),
                            ViewDialog.yesNoCaptions( application ));

                }

            }

            // Null values only reach this step, so they never count toward max.
            current++;

        }

        // Search finished

        return null;

    }


}
