/*
 * Builds the screen for one archived (deleted) document and handles the actions taken on it. The
 * info table shows when and by whom the document was deleted, which document it was, and the list
 * of related archive entries. The actions table shows copy, recreate and purge buttons, gated by
 * the user's access. The fields table shows the document's own fields. createGUI writes the
 * related-entries list into the document's Attic_RelatedDocuments field, and the installed
 * listener later reads that field to count and purge entries. The listener handles the button
 * commands and also dialog answers such as RecreateYes, which are the dialog's action name
 * followed by the chosen answer command; the Recreate and RecreateShowDetails branches pass broken
 * links between them through the view data key BrokenLinks.
 */
package com.cyteto.v20.archive.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.archive.impl.ArchiveDocument;
import com.cyteto.v20.archive.impl.BrokenLink;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.ComponentTypes;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewAction;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.HtmlComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.StringList;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Collection;

/**
 * Has no state of its own: only the static createGUI builder and the Start action that calls it.
 */
public class ArchiveDocumentView
{


    /**
     * Builds the view for an archive document.
     */
    public static void createGUI( View view )
    {


        Application app = view.getUserApplication();
        Document currentDocument = view.getDocument();

        // This system colour fills every cell of the info table and every other row of the fields
        // table.
        Color shadedColor = app.getSystemProperty( "Shaded1" ).colorValue();

        String name = app.getCaption( "History", "AtticDocument" );

        view.setComponentSpacing( 2 );
        view.setName( "History" );
        view.setCaption( name );

        // Each table gets a Geometry whose last argument is 0, 1 or 2; every later component names
        // the table it belongs to.
        view.addTable( "InfoTable", new Geometry( 1, 1, 0, 0 ) );
        view.addTable( "ActionsTable", new Geometry( 1, 1, 0, 1 ) );
        view.getTable( "ActionsTable" ).setComponentSpacing( 10 );
        view.addTable( "FieldsTable", new Geometry( 1, 1, 0, 2 ) );

        // Row counter inside the table being filled; it is set back to 0 before the actions and
        // fields tables.
        int y = 0;


        ViewComponent component;

        // Static captions use autotranslate so the text is looked up as a phrase; captions built
        // from data below turn it off.
        component = view.createViewComponent( ComponentTypes.LABEL, "Caption_Deleted",
                                              0, y, 1, 1, null, "InfoTable" );
        ((LabelComponent) component).setCaption( "Deleted" );
        ( (LocalizeableComponent) component ).setAutoTranslate( true );
        component.setBackgroundColor( shadedColor );

        component = view.createViewComponent( ComponentTypes.LABEL, "Caption_DeletedValue",
                                              1, y, 1, 1, null, "InfoTable" );
        ( (LabelComponent) component ).setCaption( currentDocument.dateTimeValue( "Attic_Deleted" ).getDateTimeString() +
                                                   "," + currentDocument.intValue( "Attic_Millis" ) +
                                                   " [" + currentDocument.intValue( "Attic_SubTransaction" ) + "]" );
        ( (LocalizeableComponent) component ).setAutoTranslate( false );
        component.setBackgroundColor( shadedColor );

        // Without gui5, the related-documents header and list go in column 2 beside the info rows;
        // with gui5 they get their own row after the datastore row (see the block further down).
        // The two branches exclude each other, so the component name is created only once.
        if ( !app.gui5() ) {

            component = view.createViewComponent( ComponentTypes.LABEL, "Caption_Related Documents1",
                                                  2, y, 1, 1, null, "InfoTable" );
            ( (LabelComponent) component ).setCaption( "Related Documents" );
            ( (LocalizeableComponent) component ).setAutoTranslate( true );
            component.setBackgroundColor( shadedColor );

        }

        // Passes the four values that mark one deletion (time, millis, sub-transaction, user); the
        // Entries collection of the result becomes the related-documents list.
        CollectionDocument allDocuments = ArchiveDocument.findBatch( currentDocument.getDatastore(),
                                                                     currentDocument.dateTimeValue( "Attic_Deleted" ),
                                                                     currentDocument.intValue( "Attic_Millis" ),
                                                                     currentDocument.intValue( "Attic_SubTransaction" ),
                                                                     currentDocument.stringValue( "Attic_User" ) );

        // On the first build the field does not exist yet, so it is added with its display
        // properties; on a rebuild only its value is replaced and the properties set earlier stay
        // in place.
        if ( !currentDocument.hasValue( "Attic_RelatedDocuments" ) ) {
            try {
                // A DuplicateValueException from adding or configuring the field is ignored,
                // leaving whatever part was already applied.
                currentDocument.addValue( "Attic_RelatedDocuments",
                                          new Value( allDocuments.collectionValue( "Entries" ) ),
                                          false );
                currentDocument.setProperty( "Attic_RelatedDocuments", "DefaultExpanded", true );
                // The list is shown expanded but cannot be edited; the forced read-only list and
                // the allowed type also hold the entries to this document's own kind.
                currentDocument.setProperty( "Attic_RelatedDocuments", "Enabled", false );
                currentDocument.setProperty( "Attic_RelatedDocuments", "ShowDocumentTypes", false );
                currentDocument.setProperty( "Attic_RelatedDocuments", FieldProperty.AllowedDocumentType,
                                             currentDocument.getDatastoreName() + "." + currentDocument.getType() );
                currentDocument.setProperty( "Attic_RelatedDocuments", FieldProperty.ForceReadOnlyList, true );
            } catch (DuplicateValueException dve) {
                //ignore
            }
        } else {
            // Refreshes the list so it matches the current batch whenever the view is built again.
            currentDocument.setValue( "Attic_RelatedDocuments", allDocuments.collectionValue( "Entries" ) );
        }

        ++y;

        component = view.createViewComponent( ComponentTypes.LABEL, "Caption_Document",
                                              0, y, 1, 1, null, "InfoTable" );
        ( (LabelComponent) component ).setCaption( "Document" );
        ( (LocalizeableComponent) component ).setAutoTranslate( true );
        component.setBackgroundColor( shadedColor );

        component = view.createViewComponent( ComponentTypes.LABEL, "Caption_DocumentLink",
                                              1, y, 1, 1, null, "InfoTable" );
        ( (LabelComponent) component ).setCaption( app.getCaption( currentDocument.documentLinkValue( "Attic_Document" ), false ) );
        ( (LocalizeableComponent) component ).setAutoTranslate( false );
        component.setBackgroundColor( shadedColor );

        if ( !app.gui5() ) {
            // This list field is 8 rows tall, so it sits beside the document, number, user and
            // datastore rows.
            component = view.createViewComponent( ComponentTypes.FIELD, "Attic_RelatedDocuments",
                                                  2, y, 1, 8, null, "InfoTable" );
            component.setBackgroundColor( shadedColor );
        }

        ++y;
        component = view.createViewComponent( ComponentTypes.LABEL, "Caption_DocumentNumber",
                                              0, y, 1, 1, null, "InfoTable" );
        ( (LabelComponent) component ).setCaption( "DocumentNumber" );
        ( (LocalizeableComponent) component ).setAutoTranslate( true );
        component.setBackgroundColor( shadedColor );

        // Attic_Order is bound as a field component and shown under the DocumentNumber label.
        component = view.createViewComponent( ComponentTypes.FIELD, "Attic_Order",
                                              1, y, 1, 1, null, "InfoTable" );
        component.setBackgroundColor( shadedColor );

        ++y;
        component = view.createViewComponent( ComponentTypes.LABEL, "Caption_By",
                                              0, y, 1, 1, null, "InfoTable" );
        ( (LabelComponent) component ).setCaption( "By" );
        ( (LocalizeableComponent) component ).setAutoTranslate( true );
        component.setBackgroundColor( shadedColor );


        component = view.createViewComponent( ComponentTypes.LABEL, "Caption_ByName",
                                              1, y, 1, 1, null, "InfoTable" );

        // Attic_User is read as an int to look up the user. Any failure leaves user null, and the
        // caption then falls back to the DeletedUser text plus the raw value, e.g. "<DeletedUser>
        // 42".
        User user = null;
        try {
            user = app.getAccessManager().getUserById( app.getClientId(), new Integer( currentDocument.intValue( "Attic_User" ) ) );
        } catch (Exception e) {
            //ignore
        }
        ( (LabelComponent) component ).setCaption( ( user == null ?
                                                     app.getCaption( "History", "DeletedUser" ) + " " + currentDocument.stringValue( "Attic_User" ) :
                                                     user.getName() ) );
        ( (LocalizeableComponent) component ).setAutoTranslate( false );
        component.setBackgroundColor( shadedColor );

        ++y;

        component = view.createViewComponent( ComponentTypes.LABEL, "Caption_FromDatastore",
                                              0, y, 1, 1, null, "InfoTable" );
        ( (LabelComponent) component ).setCaption( "FromDatastore" );
        ( (LocalizeableComponent) component ).setAutoTranslate( true );
        component.setBackgroundColor( shadedColor );

        // Shows the datastore the document was deleted from.
        component = view.createViewComponent( ComponentTypes.FIELD, "Attic_Datastore",
                                              1, y, 1, 1, null, "InfoTable" );
        component.setBackgroundColor( shadedColor );


        if ( app.gui5() ) {
            ++y;

            component = view.createViewComponent( ComponentTypes.LABEL, "Caption_Related Documents1",
                                                  0, y, 1, 1, null, "InfoTable" );
            ( (LabelComponent) component ).setCaption( "Related Documents" );
            ( (LocalizeableComponent) component ).setAutoTranslate( true );
            component.setBackgroundColor( shadedColor );

            component = view.createViewComponent( ComponentTypes.FIELD, "Attic_RelatedDocuments",
                                                  1, y, 1, 1, null, "InfoTable" );
            component.setBackgroundColor( shadedColor );
        }

        ++y;
        // An empty shaded label 2 wide and 4 tall that fills the area below the info rows.
        component = view.createViewComponent( ComponentTypes.LABEL, "Caption_WhiteSpace1",
                                              0, y, 2, 4, null, "InfoTable" );
        component.setBackgroundColor( shadedColor );

        ++y;
        ++y;
        ++y;
        ++y;


        // the Actions table

        y = 0;
        // Copying is offered to everyone who can open the view; the listener receives the text
        // after "actionEvent:" as its command.
        component = view.createViewComponent( ComponentTypes.BUTTON, "Button_CreateCopies",
                                              1, y, 2, 1, null, "ActionsTable" );
        ( (LabelComponent) component ).setCaption( "CreateCopies" );
        ( (LocalizeableComponent) component ).setAutoTranslate( true );
        ( (ButtonComponent) component ).setOnAction( "actionEvent:" + "CreateCopies" );

        ++y;

        // Recreate needs at least WRITE access. y still moves on when the button is left out, so
        // Purge keeps its own row.
        if ( app.getAccessManager().getAccess( currentDocument ) >= Access.WRITE ) {
            component = view.createViewComponent( ComponentTypes.BUTTON, "Button_Recreate",
                                                  1, y, 2, 1, null, "ActionsTable" );
            ( (LabelComponent) component ).setCaption( "Recreate" );
            ( (LocalizeableComponent) component ).setAutoTranslate( true );
            ( (ButtonComponent) component ).setOnAction( "actionEvent:" + "Recreate" );
        }

        ++y;

        // Purge needs FULL access, checked with a fresh getAccess call.
        if ( app.getAccessManager().getAccess( currentDocument ) >= Access.FULL ) {

            component = view.createViewComponent( ComponentTypes.BUTTON, "Button_Purge",
                                                  1, y, 2, 1, null, "ActionsTable" );
            ( (LabelComponent) component ).setCaption( "Purge" );
            ( (LocalizeableComponent) component ).setAutoTranslate( true );
            ( (ButtonComponent) component ).setOnAction( "actionEvent:" + "Purge" );

        }

        ++y;
        ++y;


        // the Fields table

        y = 0;
        // A one-pixel rule across all three columns separates the actions from the field list.
        component = view.createViewComponent( ComponentTypes.HTML, "Caption_Sep2",
                                              0, y, 3, 1, null, "FieldsTable" );
        ( (HtmlComponent) component ).setRawHTML( "<HR SIZE=\"1\" NOSHADE=\"NOSHADE\" >" );

        ++y;
        component = view.createViewComponent( ComponentTypes.LABEL, "Caption_OriginalDocument",
                                              0, y, 1, 1, null, "FieldsTable" );
        ( (LabelComponent) component ).setCaption( "OriginalDocument" );
        ( (LocalizeableComponent) component ).setAutoTranslate( true );

        // Two increments leave row 2 empty, so the first field lands on row 3.
        ++y;

        ++y;

        // Index 5 is the first field that can be listed, and any field whose name starts with
        // Attic_ is skipped, so only the original document's fields appear. The FIELD component
        // takes the field's name to bind to it, while the label gets a name built from the index.
        for ( int i = 5; i < currentDocument.size(); ++i ) {

            if ( !currentDocument.getName( i ).startsWith( "Attic_" ) ) {

                component = view.createViewComponent( ComponentTypes.LABEL, "Caption_" + i,
                                                      0, y, 1, 1, null, "FieldsTable" );
                ( (LabelComponent) component ).setCaption( currentDocument.getCaption( i ) );
                ( (LocalizeableComponent) component ).setAutoTranslate( true );
                // Shading goes by table row, not by field index: the first field, on row 3, is
                // plain and the next is shaded. Skipped Attic_ fields do not break the
                // alternation.
                if ( y % 2 == 0 ) {
                    component.setBackgroundColor( shadedColor );
                }

                component = view.createViewComponent( ComponentTypes.FIELD, currentDocument.getName( i ),
                                                      1, y, 2, 1, null, "FieldsTable" );
                if ( y % 2 == 0 ) {
                    component.setBackgroundColor( shadedColor );
                }

                ++y;

            }

        }

        // install a listener only if the view has none yet
        if ( view.getActionListener() == null ) {
            view.setActionListener( new ExtendedActionListener()
            {

                // Dispatches on the command string. A DuplicateKeyException from any branch
                // becomes an error on the view; other exceptions are passed to the caller.
                public void actionPerformed( ActionEvent e )
                        throws Exception
                {

                    View view = (View) e.getSource();
                    Application app = view.getUserApplication();
                    Document currentDocument = view.getDocument();

                    // Default Yes/No answers for the confirmation dialogs; Recreate swaps in a
                    // three-answer set when links are broken.
                    String[] actionCommands = { "Yes", "No" };
                    String[] actionCaptions = { app.getCaption( "System", "YES" ),
                                                app.getCaption( "System", "NO" ) };

                    try {

                        if ( e.getActionCommand().equals( "CreateCopies" ) ) {

                            // Every copy created from the archive entry is opened in its own view.
                            CollectionDocument createdDocuments = new ArchiveDocument( currentDocument ).createAllCopies( app );
                            for ( int i = 0; i < createdDocuments.getDocumentCount(); ++i ) {
                                app.show( createdDocuments.getDocument( i ) );
                            }

                        } else if ( e.getActionCommand().equals( "Recreate" ) ) {

                            // When some links cannot be restored, the dialog adds a third
                            // ShowDetails answer and puts the link count into the $0 placeholder
                            // of the message.
                            Collection<BrokenLink> brokenLinks = new ArchiveDocument( currentDocument ).getBrokenLinks();
                            if ( !brokenLinks.isEmpty() ) {

                                actionCommands = new String[] { "Yes", "No", "ShowDetails" };
                                actionCaptions = new String[] { app.getCaption( "System", "YES" ),
                                                                app.getCaption( "System", "NO" ),
                                                                Phrase.show( Loc.name( 2, "Detail" ) ).toString( app ) };

                                ViewDialog recreateDialog = new ViewDialog( ViewDialog.CONFIRM,
                                                                            app.getCaption( "History", "Some links cannot be restored and will be removed (Number of links: $0)", "" + brokenLinks.size() ) + ". " +
                                                                            app.getCaption( "History", "Restore anyway?" ),
                                                                            "actionEvent:Recreate",
                                                                            actionCommands,
                                                                            actionCaptions );

                                // Stored before the dialog opens so the RecreateShowDetails answer
                                // can read the same collection from this view.
                                view.putData( "BrokenLinks", brokenLinks );
                                view.showDialog( recreateDialog );

                            } else {

                                view.showDialog( new ViewDialog( ViewDialog.CONFIRM,
                                                                 app.getCaption( "History", "Really recreate and save original documents?" ),
                                                                 "actionEvent:Recreate",
                                                                 actionCommands,
                                                                 actionCaptions ) );
                            }

                        } else if ( e.getActionCommand().equals( "RecreateShowDetails" ) ) {

                            // Expects the collection stored by the Recreate branch on this same
                            // view.
                            Collection<BrokenLink> brokenLinks = (Collection<BrokenLink>) view.getData( "BrokenLinks" );

                            StringList message = new StringList( "<br>" );
                            message.add( app.getCaption( "History", "Some links cannot be restored and will be removed (Number of links: $0)", "" + brokenLinks.size() ) );
                            message.add( "" );

                            int count = 1;
                            for ( BrokenLink brokenLink : brokenLinks ) {
                                Document archiveDocument = brokenLink.getArchiveDocument();

                                DocumentLink link = archiveDocument.documentLinkValue( "Attic_Document" );
                                String originalDocumentCaption = link.getCaption();
                                // Falls back to the link's string form when J.isNull reports the
                                // caption as null.
                                if ( J.isNull( originalDocumentCaption ) ) {
                                    originalDocumentCaption = link.toString();
                                }


                                String originalDocumentType = archiveDocument.stringValue( "Attic_DocumentType" );
                                String fieldCaption = brokenLink.getFieldName();

                                // Prefers the field's caption from the original type's template
                                // and keeps the raw field name when the template or field is not
                                // found.
                                DocumentTemplate template = app.getTemplate( originalDocumentType );
                                if ( template != null ) {

                                    DocumentField field = template.getField( brokenLink.getFieldName() );
                                    if ( field != null ) {
                                        fieldCaption = field.getCaption().toString( app );
                                    }

                                }

                                message.add( count + ". " +
                                             originalDocumentCaption + " " +
                                             fieldCaption + " " +
                                             brokenLink.getLink() );

                                ++count;

                            }

                            app.showMessage( message.toString() );

                        } else if ( e.getActionCommand().equals( "RecreateYes" ) ) {

                            try {

                                // After recreating, the archive view is closed and the created
                                // documents are shown. The view shown then becomes the current
                                // view, and it is asked whether to purge the archive entries.
                                CollectionDocument createdDocuments = new ArchiveDocument( currentDocument ).recreateAll( app );
                                app.close( app.getCurrentView() );
                                app.show( createdDocuments );

                                View newView = app.getCurrentView();
                                newView.showDialog( new ViewDialog( ViewDialog.CONFIRM,
                                                                    app.getCaption( "History", "The following documents were successfully recreated. Do you want to purge their archived versions?" ),
                                                                    "actionEvent:ForcePurge",
                                                                    actionCommands,
                                                                    actionCaptions ) );

                                // Attaches this listener so the ForcePurge answers from the new
                                // view come back here. The related list is copied in and hidden so
                                // purge and the count in the dialog can find it on the new view's
                                // document.
                                newView.setActionListener( this );
                                newView.getDocument().set( "Attic_RelatedDocuments", currentDocument.getValue( "Attic_RelatedDocuments" ), false );
                                newView.getDocument().setProperty( "Attic_RelatedDocuments", "Visible", new Value( false ) );


                            } catch (AccessException ae) {

                                // Shows the access error's localized text in a dialog with no
                                // answers.
                                view.showDialog( new ViewDialog( ViewDialog.CONFIRM,
                                                                 ae.getLocalizedMessage( app ),
                                                                 null ) );

                            }

                        } else if ( e.getActionCommand().equals( "Purge" ) ) {

                            // The question ends with the number of related entries, e.g.
                            // "<REALLY_DELETE>\n3 <Documents>".
                            view.showDialog( new ViewDialog( ViewDialog.CONFIRM,
                                                             app.getCaption( "Question", "REALLY_DELETE" ) + "\n" +
                                                             currentDocument.collectionValue( "Attic_RelatedDocuments" ).size() + " " +
                                                             app.getCaption( "System", "Documents" ),
                                                             "actionEvent:Purge",
                                                             actionCommands,
                                                             actionCaptions ) );

                        } else if ( e.getActionCommand().equals( "ForcePurge" ) ) {

                            // Same question as Purge but answers as ForcePurge, which deletes with
                            // the three-argument delete.
                            view.showDialog( new ViewDialog( ViewDialog.CONFIRM,
                                                             app.getCaption( "Question", "REALLY_DELETE" ) + "\n" +
                                                             currentDocument.collectionValue( "Attic_RelatedDocuments" ).size() + " " +
                                                             app.getCaption( "System", "Documents" ),
                                                             "actionEvent:ForcePurge",
                                                             actionCommands,
                                                             actionCaptions ) );

                        } else if ( e.getActionCommand().equals( "PurgeYes" ) ) {

                            // PurgeYes and ForcePurgeYes differ only in the force flag passed on.
                            purge( false, app, view, currentDocument );

                        } else if ( e.getActionCommand().equals( "ForcePurgeYes" ) ) {

                            purge( true, app, view, currentDocument );

                        }


                    } catch (DuplicateKeyException dke) {

                        view.showError( app.getCaption( "Error", "Document with the same key is already stored in the datastore" ) + " " + dke.getMessage() );

                    }

                }


                // Deletes the archive entry behind each link in Attic_RelatedDocuments, with
                // access control turned off on each link and "Shredder" passed to delete. An entry
                // that is not found is skipped and the loop goes on, while any other failure ends
                // the loop at that entry and shows a dialog. Once all entries are done, the
                // current view is closed unless the document's type is Collection.
                private void purge( boolean force, Application app, View view, Document currentDocument )
                {


                    ValueList values = currentDocument.collectionValue( "Attic_RelatedDocuments" );

                    String clientId = currentDocument.getClientId();

                    try {

                        for ( int i = 0; i < values.size(); ++i ) {

                            DocumentLink documentLink = values.get( i ).documentLinkValue();
                            // Turns off access control on the link before the archive entry is
                            // fetched through it.
                            documentLink.setAccessControl( false );

                            ArchiveManagerContainer archiveManager = app.getComponentOfType( ArchiveManagerContainer.class );

                            try {
                                Document document = archiveManager.getArchiveDocument( clientId, documentLink, app );
                                // The fetched document is given the application before delete is
                                // called.
                                document.setApplication( app );
                                if ( force ) {
                                    document.delete( true, true, "Shredder" );
                                } else {
                                    document.delete( false, "Shredder" );
                                }
                            } catch (DataNotFoundException dnfe) {
                                // ignore missing archive entries silently
                            }

                        }

                        // A Collection document's view stays open; any other is closed.
                        if ( !currentDocument.getType().equals( "Collection" ) ) {

                            app.close( app.getCurrentView() );

                        }

                    } catch (AccessException ae) {

                        view.showDialog( new ViewDialog( ViewDialog.CONFIRM,
                                                         app.getCaption( "Error", "No sufficient right to delete this document or one of its dependant documents" ),
                                                         null ) );

                    } catch (DataNotFoundException dnfe) {

                        // Logged before the dialog so the cause is kept beyond the short message.
                        app.log( dnfe );

                        view.showDialog( new ViewDialog( ViewDialog.CONFIRM,
                                                         app.getCaption( "Error", "Document not found in datastore" ),
                                                         null ) );

                    } catch (DatastoreException dse) {

                        app.log( dse );

                        view.showDialog( new ViewDialog( ViewDialog.CONFIRM,
                                                         app.getCaption( "Error", "Error deleting the document" ) + ": " + dse.getMessage(),
                                                         null ) );

                    } catch (ApplicationException ae) {

                        // Shows the message of the exception wrapped inside the
                        // ApplicationException, not the wrapper's own.
                        view.showDialog( new ViewDialog( ViewDialog.CONFIRM,
                                                         app.getCaption( "Error", "Error deleting the document" ) + ": " + ae.getOriginalException().getMessage(),
                                                         null ) );

                    }

                }


            } );
        }

    }



    /**
     * Entry action that builds the screen for the view it belongs to.
     */
    public static class Start
            extends ViewAction
    {


        @Override
        public void perform()
        {

            // Passes the view field inherited from ViewAction.
            createGUI( view );

        }

    }


}
