/*
 * Browses documents level by level. A form document holds one list field per level (ListField0,
 * ListField1, …), and each level also has a bordered child view that shows the selected document.
 * Selecting an entry at level n shows it in view n and copies the next level's list field from it
 * into ListFieldn+1. The first entry of that list is then selected, so selection cascades down to
 * the last level, and an empty list clears everything below. The top-level list is filled by
 * running the query chosen in the Queries field.
 */
package com.cyteto.v20.gui.layouts.hierarchic;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.layouts.StandardLayout;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.rav.RavBasedView;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.ObjectUtils;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;

public class HierarchyView extends RavBasedView {


    /**
     * Installed as the form's action listener in the constructor; it receives the action events
     * named in the list properties.
     */
    private ActionListenerHelper actionHelper =
            new ActionListenerHelper( this );


    /**
     * Supplies the value of the list entry being opened, which select0 to select2 pass on to
     * select.
     */
    private CurrentlyOpenedEntry currentlyOpenedEntry;


    /**
     * One child view per configured level, indexed by level; sized in the constructor and never
     * resized.
     */
    private BorderView[] views;


    private HierarchyConfig config;


    private IdqlQueryManager idqlQueryManager;


    public HierarchyView(
            Application application,
            Document rootDocument,
            HierarchyConfig config
    ) {
        super( application );
        this.config = config;

        // These run first because everything after them writes to the form document or looks up
        // its tabs.
        runRav();
        getDocument( true );
        setActionListener( actionHelper );

        currentlyOpenedEntry = application
                .getComponentOfType( CurrentlyOpenedEntry.class );


        if ( config.getDisplayName() != null ) {
            setCaption( config.getDisplayName().toString( application ) );
        }
        else
            setCaption( rootDocument.getDisplayName( true ) );


        // Collection of IDQL queries selectable for the top-level list
        HierarchyLevel topLevel = config.get( 0 );
        idqlQueryManager = application
                .getComponentOfType( IdqlQueryManager.class );
        // "All" comes first, followed by every stored query name for the top-level type. The list
        // is registered under a name derived from that type, so for type Project it becomes
        // HierarchyView_Project.
        ValueList queries = new ValueList();
        queries.add( "All" );
        String collectionName = "HierarchyView_" + topLevel.getDocumentType();
        application.getCollectionManager().put(
                collectionName, queries );
        for (
                String queryName
                : idqlQueryManager.getNames(
                        true, topLevel.getDocumentType(), true, false ) )
        {
            queries.add( queryName );
        }
        // Starts empty; confirming a choice fires the PerformQuery action event.
        document.addValue( "Queries", "" );
        document.setProperty(
                "Queries", "OnConfirm",
                "actionEvent:PerformQuery" );
        document.setProperty(
                "Queries", "CaptionsCategory",
                "Query" );
        document.setProperty( "Queries", "AutoTranslate", true );
        document.setProperty( "Queries", "Collection", collectionName );


        // Configure top-level list
        String fieldName = "ListField0";
        // Only the top-level list field is created here; Show adds the lower ones when a document
        // is selected.
        document.addValue( fieldName, new Value( Value.COLLECTION ) );
        configureList( fieldName, 0 );


        // Create child views
        views = new BorderView[ config.getLevelCount() ];

        for ( int i = 0; i < config.getLevelCount(); i++ ) {
            views[i] = new BorderView( application );
            views[i].setTransient( true );
            addSubView( new Geometry(), views[i], "DocumentTable" + i, null );

            HierarchyLevel level = config.get( i );
            ( (LabelComponent)getFromTab( null, "ListLabel" + i ) )
                    .setCaption( level.getListCaption().toString( application ) );
        }


        // The root document is selected at level 0, which fills view 0 and cascades down through
        // the lower levels.
        select( 0, new Value( new DocumentLink( rootDocument ) ) );
    }


    /**
     * Applies the display properties of one level's list. The level number is built into the
     * action names, so level 1 gets OpenAction actionEvent:Select1 and, if allowed, NewAction
     * actionEvent:Create_1.
     */
    private void configureList( String fieldName, int level ) {
        HierarchyLevel levelConfig = config.get( level );

        String documentType = levelConfig.getDocumentType();

        document.setProperty(
                fieldName, "AllowedDocumentType",
                documentType );
        document.setProperty( fieldName, "ShowListTag", true );

        String columnConfig = levelConfig.getColumnConfig();
        // Without a column setup the property is left unset.
        if ( columnConfig != null )
            document.setProperty(
                    fieldName, "ColumnConfig", columnConfig );

        document.setProperty(
                fieldName, "OpenAction",
                "actionEvent:Select" + level );
        document.setProperty( fieldName, "SlimDisplay", true );

        // The New button is shown only if the current user may create documents of this level's
        // type.
        if (
                application.getUser()
                    .getCreatableDocuments( application.getAccessManager() )
                    .contains( documentType )
        ) {
            document.setProperty( fieldName, "ShowNew", true );
            document.setProperty(
                    fieldName, "NewAction",
                    "actionEvent:Create_"
                            + NumberUtils.formatInt( level ) );
        }
        else
            document.setProperty( fieldName, "ShowNew", false );

        document.setProperty( fieldName, "ShowFind", false );
        document.setProperty( fieldName, "ShowCut", false );
        document.setProperty( fieldName, "ShowCopy", false );
        document.setProperty( fieldName, "ShowPaste", false );
        document.setProperty( fieldName, "ShowRemove", false );
        document.setProperty( fieldName, "ScrollAmount", 7 );
        document.setProperty( fieldName, "ScrollIncrease", 7 );
    }


    /**
     * levelIndexName is the level as text, for example "1". For level 1 the document shown in view
     * 0 gets a new entry in level 1's list field, and that entry is then selected at level 1.
     */
    public void create(
            ActionEvent actionEvent,
            View view,
            String levelIndexName
    ) {
        // The new document is created in the list field of the document shown one level above;
        // on level 0 it is created in the form's own top-level list field.
        int levelIndex = Value.toInt( levelIndexName );
        Document parent = levelIndex == 0
                ? document : views[ levelIndex - 1 ].getDocument();
        HierarchyLevel level = config.get( levelIndex );
        Document created = parent.createNew(
                levelIndex == 0 ? "ListField0" : level.getListField() );
        // If createNew returns null, the current selection stays as it is.
        if ( created != null )
            select( levelIndex, new Value( new DocumentLink( created ) ) );
    }


    /**
     * Each handler selects, at its own level, the entry that is currently being opened.
     */
    public void select0( ActionEvent actionEvent, View view ) {
        select( 0, currentlyOpenedEntry.getCurrentlyOpenedValue() );
    }

    public void select1( ActionEvent actionEvent, View view ) {
        select( 1, currentlyOpenedEntry.getCurrentlyOpenedValue() );
    }

    public void select2( ActionEvent actionEvent, View view ) {
        select( 2, currentlyOpenedEntry.getCurrentlyOpenedValue() );
    }


    /**
     * Runs the chosen query and replaces the top-level list with the result. If the manager has no
     * query under that name, Query.create for the top-level type is used instead. A ParseException
     * is shown to the user and leaves the list unchanged.
     */
    public void performQuery( ActionEvent actionEvent, View view ) {
        String queryName = document.stringValue( "Queries" );
        // With nothing chosen, nothing happens.
        if ( queryName != null ) {
            try {
                DocumentFinder query =
                        idqlQueryManager.get( queryName );
                if ( query == null )
                    query = Query.create(
                            true, config.get( 0 ).getDocumentType() );

                ValueList listDocuments =
                        application
                                .perform( query )
                                    .getCollection();

                document.setValue( "ListField0", listDocuments );

                redisplay();
            }
            catch ( ParseException ex ) {
                application.show( ex );
            }
        }
    }


    /**
     * Does the actual switch of a level's display. select runs it either at once or as the
     * callback of the discard-changes dialog; the callback's string argument is not used.
     */
    private class Show implements SimpleCallback {


        private Document showDocument;


        /**
         * Level to show. There will be child views and list fields
         * below this level.
         */
        private int level;


        public Show( Document showDocument, int level ) {
            this.showDocument = showDocument;
            this.level = level;
        }


        @Override
        public void callback( String value ) {
            // The list at this level is kept because the user chose from it. With 3 levels and
            // level 1, views 1 and 2 are emptied and only ListField2 is reset.
            if ( showDocument == null ) {
                // No document selected => hide everything below this level
                for ( int i = level; i < config.getLevelCount(); i++ ) {
                    // Clear child views
                    views[i].clear();
                    views[i].setDocument( new Document( application ) );
                    views[i].redisplay();

                    // Clear list below this level
                    if ( i > level ) {
                        String fieldName = "ListField" + i;
                        document.setValue(
                                fieldName, new Value( Value.COLLECTION ) );
                    }
                }

                redisplay();
            }
            else {
                // Attach new document
                int nextLevel = level + 1;
                Document layoutDefinition =
                        config.get( level ).getLayout();
                // A level without its own layout template is laid out from the shown document
                // itself.
                if ( layoutDefinition == null )
                    layoutDefinition = showDocument;
                views[level].setDocument( showDocument );
                StandardLayout standardLayout =
                        new StandardLayout( layoutDefinition );
                ViewFactory.install(
                        standardLayout, showDocument,
                        views[level], application.gui5() );
                views[level].redisplay();

                // Set list next level
                if ( nextLevel < config.getLevelCount() ) {
                    // The next level's list field is looked up by name in the shown document and
                    // must exist there, since the result is dereferenced.
                    DocumentField listField = showDocument.getField(
                            config.get( nextLevel ).getListField() );
                    Value listValue = showDocument.getValue(
                            listField.getName() );

                    String fieldName = "ListField" + nextLevel;
                    // The old field is removed first so that addValue can add it again with the
                    // new document's list.
                    if ( document.has( fieldName ) )
                        document.removeValue( fieldName );
                    document.addValue( fieldName, listValue );

                    // The properties are applied again because the field has just been replaced.
                    configureList( fieldName, nextLevel );

                    redisplay();

                    // This recursion moves down one level per call and stops at the last level,
                    // because Show only continues while nextLevel is below the level count.
                    if ( listValue.collectionValue().size() > 0 )
                        select(
                                nextLevel,
                                listValue.collectionValue().get( 0 ) );
                    else
                        select( nextLevel, null );
                }
            }
        }

    }


    /**
     * Resolves the value to a document and then switches the level, asking first if the view holds
     * unsaved changes. A loaded document in state NEW, such as one just made by create, is used as
     * is; any other document is fetched again through the application. A null value leads to Show
     * with no document, which clears the level and everything below it.
     */
    private void select( int level, Value value ) {
        try {
            Document show = null;

            if ( !ObjectUtils.isNull( value ) ) {
                show = value.documentLinkValue().checkDocument();
                if ( show == null || show.getState() != Document.NEW ) {
                    show = application.getDocument(
                            value.documentLinkValue() );
                }
            }

            Show confirm = new Show( show, level );

            Document oldDoc = views[level].getDocument();
            // No document yet, or one of another type (for example the empty document left after
            // clearing), means there is nothing to protect, so the switch happens at once.
            if ( oldDoc == null
                    || !StringUtils.equal(
                            oldDoc.getType(),
                            config.get( level ).getDocumentType(),
                            true, true, false
                    )
            ) {
                // First time document or not the same type
                confirm.callback( "" );
            }
            else {
                // A document that is not SAVED makes the switch wait for the user's answer;
                // choosing Cancel runs no callback.
                if ( oldDoc.getState() != Document.SAVED ) {
                    // Allow to cancel
                    views[level].showDialog( ViewDialog
                            .pleaseConfirm(
                                    application.getCaption(
                                            "System", "Unsaved data" ),
                                    application.getCaption(
                                            "System", "Discard changes" ),
                                    application.getCaption(
                                            "System", "Cancel" ),
                                    confirm, null
                            ) );
                }
                else {
                    confirm.callback( "" );
                }
            }
        }
        catch ( DataNotFoundException ex ) {
            showError( application.getCaption(
                    "Error", "Document not found in datastore" ) );
        }
        catch ( AccessException ex ) {
            showError( application.getCaption(
                    "Error", "Insufficient rights to open the document" ) );
        }
    }


}
