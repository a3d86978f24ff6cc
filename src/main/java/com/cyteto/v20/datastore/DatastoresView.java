/*
 * Shows a panel of datastore names, each with a button that makes it the application's current
 * datastore and one that pastes clipboard documents into it, plus a toggle between a fixed list of
 * system datastores and every known datastore. setup rebuilds all components from scratch for the
 * chosen list. The buttons send commands of the form KEYWORD_name to the action listener set in
 * the constructor. Pasting takes two steps: COPYTO asks for confirmation, and the dialog's yes
 * option sends the INSERT command, which opens copies of the linked documents as new documents in
 * the target datastore.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;

import java.awt.event.ActionEvent;
import java.util.SortedSet;
import java.util.TreeSet;

public class DatastoresView extends View {

    /**
     * Holds either a disabled field bound to the DatastoreName value (gui5) or a plain label, and
     * is replaced on every setup; the SELECT handler updates whichever kind is in place.
     */
    protected ViewComponent currentDatastoreName;

    public DatastoresView( final Application application ) {

        super( application, new Gui5Ref( DatastoresView.class ) );

        setComponentSpacing( 5 );
        setName( "Datastores" );
        setCaption( "Datastores" );
        // Starts with the reduced list of system datastores.
        setup( false );

        final Application thisApplication = application;

        setActionListener( new ExtendedActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) throws Exception {

                String command = e.getActionCommand();

                if( command.startsWith( "SELECT" ) ) {

                    // Each keyword has six letters followed by an underscore, so substring(7)
                    // strips, for example, SELECT_ and leaves the datastore name; a keyword of
                    // another length would break this offset.
                    String datastoreName = command.substring( 7 );

                    thisApplication.setCurrentDatastore( thisApplication.getDatastore( datastoreName ) );

                    // The gui5 variant shows the name as a field value; the other variant keeps a
                    // label whose caption must be set before the view is redisplayed.
                    if ( thisApplication.gui5() ) {
                        setFieldValue( "DatastoreName", new Value( thisApplication.getCurrentDatastoreName() ) );
                    } else {
                        ( ( LabelComponent ) currentDatastoreName ).setCaption( thisApplication.getCurrentDatastoreName() );
                        redisplay();
                    }

                } else if( command.startsWith( "COPYTO" ) ) {

                    String datastoreName = command.substring( 7 );

                    // With an empty clipboard, only an error dialog is shown.
                    if( thisApplication.getClipboard().size() == 0 ) {
                        showDialog( new ViewDialog( ViewDialog.ERROR,
                                                    thisApplication.getCaption( "Error", "CLIPBOARD_IS_EMPTY" ),
                                                    "actionEvent:*********" ) );
                    } else {
                        // The YES option is the INSERT command for this datastore; DONT_INSERT
                        // matches no branch, so choosing it does nothing.
                        String[] options = { "INSERT_" + datastoreName, "DONT_INSERT" };
                        String[] captions = { thisApplication.getCaption( "System", "YES" ),
                                              thisApplication.getCaption( "System", "NO" ) };
                        showDialog( new ViewDialog( ViewDialog.CONFIRM,
                                                    thisApplication.getCaption( "REALLY_INSERT_DOCUMENTS_FOUND") + ": " + thisApplication.getClipboard().size(),
                                                    "actionEvent:",
                                                    options,
                                                    captions ) );
                    }

                } else if( command.startsWith( "INSERT" ) ) {

                    String datastoreName = command.substring( 7 );
                    // Each clipboard entry is handled on its own, so a failing document shows its
                    // error and the loop continues with the next one.
                    for( int i = 0; i < thisApplication.getClipboard().size(); i ++ ) {
                        final Value value = thisApplication.getClipboard().get( i );
                        // only document links can be pasted
                        if( value.getType() == Value.DOCUMENT_LINK ) {
                            try {
                                final Document original = thisApplication.getDocument( value.documentLinkValue() );
                                // The original is copied, moved to the target datastore and marked
                                // New, then only shown to the user; nothing is stored here.
                                final Document document = new Document( original );
                                document.setDatastore( thisApplication.getDatastore( datastoreName ) );
                                document.setChangeState( ChangeState.New );
                                thisApplication.showDocument( document );
                            } catch ( AccessException ex ) {
                                showDialog( new ViewDialog( ViewDialog.ERROR,
                                                            thisApplication.getCaption( "Error", "ACCESS_DENIED" ),
                                                            "OK" ) );
                            } catch ( DataNotFoundException ex ) {
                                showDialog( new ViewDialog( ViewDialog.ERROR,
                                                            thisApplication.getCaption( "Error", "Document not found in datastore" ),
                                                            "OK" ) );
                            }
                        }
                    }

                } else if( command.startsWith( "Toggle" ) ) {

                    // The button carries the mode currently shown, so Toggle_false rebuilds with
                    // all datastores and Toggle_true rebuilds with the reduced list.
                    boolean toggle = Value.toBoolean( command.substring( 7 ) );
                    setup( !toggle );
                    redisplay ( false, true );

                }

            }

        } );

    }


    /**
     * Clears every component and the view document first, so it can be called again to switch
     * lists. Row 0 holds the current-datastore label, its name and the toggle. Datastore rows
     * start at row 2, one per name, with the label, SELECT button and PASTE button in columns 0 to
     * 2.
     */
    public void setup( boolean allDatastores ) {

        clear();
        getDocument().clear();

        ViewComponent viewComponent = createViewComponent(
                LABEL,
                "Label_CurrentDatastore", 0, 0, 1, 1 );
        (( LabelComponent ) viewComponent ).setCaption( "CURRENT_DATASTORE" );
        install( viewComponent );

        if ( application.gui5() ) {
            currentDatastoreName = createViewComponent(
                    FIELD,
                    "DatastoreName", 1, 0, 1, 1 );
            getDocument().addValue( "DatastoreName", application.getCurrentDatastoreName() );
            getDocument().setProperty( "DatastoreName", "Enabled", false );

        } else {
            currentDatastoreName = createViewComponent(
                    LABEL,
                    "Label_DatastoreName", 1, 0, 1, 1 );
            (( LabelComponent ) currentDatastoreName).setCaption( application.getCurrentDatastoreName() );
        }
        install( currentDatastoreName );

        viewComponent = createViewComponent(
                BUTTON,
                "Toggle", 2, 0, 1, 1 );
        // The caption names the mode the toggle switches to, not the one currently shown.
        String caption = allDatastores? "ReducedView" : "ExtendedView";
        (( LabelComponent ) viewComponent ).setCaption( Loc.name( caption ).toString( application ) );
        (( ButtonComponent ) viewComponent).setOnAction( "actionEvent:Toggle_" + allDatastores );
        install( viewComponent );

        final SortedSet< String > sortedNames = getDatastores( allDatastores );

        int y = 0;
        for ( String datastoreName : sortedNames ) {

            viewComponent = createViewComponent(
                    LABEL,
                    "Datastore_" + datastoreName, 0, y + 2, 1, 1 );
            (( LabelComponent ) viewComponent ).setCaption( datastoreName );
            install( viewComponent );

            viewComponent = createViewComponent(
                    BUTTON,
                    "DatastoreSelect_" + datastoreName, 1, y + 2, 1, 1 );
            (( LabelComponent ) viewComponent ).setCaption( "SELECT" );
            (( ButtonComponent ) viewComponent ).setImage( "performArrow_i1_16.gif" );
            (( ButtonComponent ) viewComponent ).setOnAction( "actionEvent:SELECT_" + datastoreName );
            install( viewComponent );

            viewComponent = createViewComponent(
                    BUTTON,
                    "DatastoreCopyTo_" + datastoreName, 2, y + 2, 1, 1 );
            (( LabelComponent ) viewComponent ).setCaption( "PASTE" );
            (( ButtonComponent ) viewComponent ).setImage( "paste_i1_16.gif" );
            (( ButtonComponent ) viewComponent ).setOnAction( "actionEvent:COPYTO_" + datastoreName );
            install( viewComponent );

            ++ y;
        }

    }


    /**
     * Returns names in natural String order, so Actions comes before Ballots and duplicates appear
     * once. The reduced list is fixed; the full list merges the application's datastores with the
     * configured ones and always adds Rights.
     */
    private SortedSet< String > getDatastores( boolean all ) {

        final SortedSet< String > sortedNames = new TreeSet<>();
        if ( ! all ) {
            sortedNames.add( "Collections" );
            sortedNames.add( "Conditions" );
            sortedNames.add( "Rights" );
            sortedNames.add( "Workflow" );
            sortedNames.add( "Actions" );
            sortedNames.add( "Reports" );
            sortedNames.add( "TeamCalendar" );
            sortedNames.add( "Default" );
            sortedNames.add( "EventLog" );
            sortedNames.add( "Queries" );
            sortedNames.add( "Settings" );
            sortedNames.add( "Ballots" );
            sortedNames.add( "History" );
            sortedNames.add( "Mail" );
            sortedNames.add( "UserPref" );
        } else {
            sortedNames.addAll( application.getDatastores().getNames() );
            sortedNames.addAll( DatastoreConfigs.getNames() );
            sortedNames.add( "Rights" );
        }
        return sortedNames;

    }


}
