/*
 * Builds a view for editing a set of documents as rows of one editable grid, with a disabled date
 * field and Save, Delete, Reload and Close buttons above it. The constructor reloads the given
 * documents into the view document's Entries collection, then turns the report definition's
 * columns into grid columns through generateColumnConfig. The buttons send "actionEvent:" commands
 * through the ActionListenerHelper installed on the view, and the public save, reload, close and
 * delete methods match those command names apart from case. save and reload reach the row
 * documents through getEntries, which resolves them differently under gui5, under gui4 and through
 * an EditListView sub-view otherwise.
 */
package com.cyteto.v20.report;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.DeleteSelectionDialog;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.editlist.EditListView;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.SortOrder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class EditReport extends View {

    public EditReport( Application application,
                       DocumentList documents,
                       ReportDefinition definition ) {

        super( application );

        setActionListener( new ActionListenerHelper( this ) );

        setComponentSpacing( 2 );

        setIcon( "folder" );
        setCaption( Loc.name( "Collection" ) );

        // The view's own document is cleared so that it holds only the Date and Entries fields
        // added below.
        Document document = getDocument();
        document.clear();
        document.setProperty( "_Height", 60 );

        // Date is created as a string value, disabled, and set once from the application's local
        // clock when the view is built.
        document.addValue( "Date", new Value( Value.STRING ) );
        document.setProperty( "Date", "Enabled", new Value( false ) );
        document.setValue( "Date", application.getLocalTime().now() );

        ValueList entries = new ValueList();

        // Each document is reloaded before it is listed; one whose reload throws
        // DatastoreException is left out, so the grid may show fewer rows than documents were
        // passed in, possibly none.
        for ( Document doc : documents ) {
            try {
                doc.reload();
                entries.add( doc );
            } catch ( DatastoreException e ) {
                // ignore non readable entries
            }
        }

        // The new, find, paste, cut and remove controls are switched off, so rows are only edited
        // here and leave the grid through the Delete button, and only the report's document type
        // is allowed in the collection.
        document.addValue( "Entries", new Value( Value.COLLECTION ) );
        document.setValue( "Entries", entries );
        document.setProperty( "Entries", "ShowListTag", false );
        document.setProperty( "Entries", FieldProperty.FullWidth, true );
        document.setProperty( "Entries", FieldProperty.AllowedDocumentType, Value.create( definition.getDocumentType() ) );
        document.setProperty( "Entries", "ImportantList", true );
        document.setProperty( "Entries", "ShowNew", false );
        document.setProperty( "Entries", "ShowFind", false );
        document.setProperty( "Entries", "ShowPaste", false );
        document.setProperty( "Entries", "ShowCut", false );
        document.setProperty( "Entries", "ShowRemove", false );

        // When the document type has no template, the loop condition fails at once, columns stays
        // empty and the grid gets no columns.
        DocumentTemplate template = application.getTemplate( definition.getDocumentType() );

        List<String> columns = new ArrayList<>();
        for ( int i = 0; ( template!=null ) && ( i < definition.size() ); i++ ) {
            ReportColumn column = definition.get( i );
            String fieldName = column.fieldName( application, false );
            // International definitions are looked up by plain field name; otherwise the name is
            // resolved as a localized name through the application.
            int realIndex =
                    definition.getInternational() ?
                            template.getIndex( fieldName ) :
                            template.getIndexForLocalizedField( fieldName, application );
            // A column is kept only if it is visible, has no formula and resolves to an index
            // other than -1; the template's own name at that index is stored, so a localized name
            // becomes the name generateColumnConfig later passes to template.getField.
            if ( column.isVisible() &&
                    ( column.getFormula() == null ) &&
                    ( realIndex != -1 ) ) {

                columns.add( template.getName( realIndex ) );
            }
        }

        // Three tables hold the date, the buttons and the grid; their geometries differ only in
        // the last coordinate, 0, 1 and 2.
        addTable( "InfoTable", new Geometry( 4, 1, 0, 0 ) );
        getTable( "InfoTable" ).setComponentSpacing( 5 );

        addField( new Geometry( 1, 1, 0, 0 ), "Date", "InfoTable" );

        addTable( "ButtonTable", new Geometry( 4, 1, 0, 1 ) );
        getTable( "ButtonTable" ).setComponentSpacing( 5 );

        addButton( new Geometry( 1, 1, 0, 0 ), null, "save_i1_16.gif",
                "Save", "actionEvent:Save", "ButtonTable" );

        addButton( new Geometry( 1, 1, 1, 0 ), null, "delete_document_i1_16.gif",
                "Delete", "actionEvent:Delete", "ButtonTable" );

        addButton( new Geometry( 1, 1, 2, 0 ), null, "reload_i1_16.gif",
                "Reload", "actionEvent:Reload", "ButtonTable" );

        addButton( new Geometry( 1, 1, 3, 0 ), null, "cancel_i1_16.gif",
                "Close", "actionEvent:Close", "ButtonTable" );

        addTable( "EntryTable", new Geometry( 4, 1, 0, 2 ) );
        getTable( "EntryTable" ).setComponentSpacing( 5 );

        // The grid's columns can only be configured once the field exists, because the config is
        // set on the component this call returns.
        FieldComponent gridField = addField( new Geometry( 4, 1, 0, 0 ), "Entries", "EntryTable" );
        generateColumnConfig( gridField, template, columns );
    }

    /**
     * Configures the grid on gridField: paging controls and quick search are hidden, and each name
     * in columns becomes one unsorted, non-sortable column with the editor from
     * EditorType.forField and the loader from ListMaster.createLoader.
     */
    private void generateColumnConfig(
            FieldComponent gridField,
            DocumentTemplate template,
            List<String> columns ) {

        ListConfig listConfig = new ListConfig();
        listConfig.setShowPagingControls( false );
        listConfig.setShowQuicksearch( false );
        // Rows per page come from the system property ListEditReportRowsPerPage, 10 when it is
        // unset; a value of 0 or less leaves the ListConfig's own setting in place.
        int rowsPerPage = Value.toInt( System.getProperty( "ListEditReportRowsPerPage", "10" ) );
        if ( rowsPerPage > 0 ) {
            listConfig.setRowsPerPage( rowsPerPage );
        }
        gridField.setListConfig( listConfig );

        // gui4 applications get the EditorGrid style; every other GUI gets Editable.
        if ( application.gui4() ) {
            gridField.setListStyle( ListStyle.EditorGrid );
        } else {
            gridField.setListStyle( ListStyle.Editable );
        }

        SimpleColumnConfig scc = new SimpleColumnConfig( application );

        for ( String column : columns ) {
            DocumentField field = template.getField( column );
            ListLoader listLoader = ListMaster.createLoader( application, field );
            ListColumn listColumn = new ListColumn(
                    column, field.getCaption(), SortOrder.UNSORTED,
                    field, null, ColumnType.VALUE, null, false,
                    EditorType.forField( field ), listLoader );
            listColumn.setSortable( false );
            // A column whose loader is null keeps its default expand behaviour.
            if ( listLoader != null ) {
                listColumn.setForceLoadOnExpand( true );
            }
            scc.add( listColumn );
        }

        gridField.setColumnConfig( scc );
    }


    /**
     * Saves each row document that reports needSave, then redraws the view. A failure does not
     * stop the loop: a save returning false adds the entry's validity comment in the user's
     * language plus a newline, and a DatastoreException adds a not-found phrase with the entry's
     * display name. Everything gathered appears in one message after the loop; a failed save
     * without a validity adds nothing.
     */
    public void save( ActionEvent actionEvent, View view ) throws Exception {

        String message = "";

        for ( Document entry : getEntries( view ) ) {
            try {
                if ( entry.needSave() ) {
                    if ( !entry.save( false ) ) {
                        if ( entry.getValidity() != null ) {
                            message += entry.getValidity().getComment( application.getLanguage() ) + "\n";
                        }
                    }
                }
            } catch ( DatastoreException ex ) {
                message += Phrase.notFound( entry.getDisplayName() ).toString( application );
            }
        }

        if ( !message.isEmpty() ) {
            showMessage( message );
        }

        view.redisplay( true );
    }


    /**
     * Reloads each row document and clears its validity so earlier error marks disappear; a row
     * whose reload throws DatastoreException is skipped silently and keeps its state and validity.
     * The view is redrawn afterwards.
     */
    public void reload( ActionEvent actionEvent, View view ) throws Exception {

        for ( Document entry : getEntries( view ) ) {
            try {
                entry.reload();
                entry.setValidity( null );
            } catch ( DatastoreException ex ) {
            }
        }

        view.redisplay( true );
    }


    public void close( ActionEvent actionEvent, View view ) throws Exception {
        view.close();
    }


    /**
     * Collects the selected rows and hands them to a DeleteSelectionDialog; rows leave the grid
     * only after the dialog reports OK, through EditListActionListener.
     */
    public void delete( ActionEvent actionEvent, View view ) throws Exception {

        ValueList toDelete = new ValueList();

        // gui4 keeps the selection in the Entries collection itself; other GUIs read it from the
        // EditListView sub-view, and without one the list stays empty.
        if ( application.gui4() ) {
            toDelete = getDocument().collectionValue( "Entries" ).getSelected();
        } else {
            EditListView edit = getEditListView( view );
            if ( edit != null ) {
                edit.getSelection();
                for ( int i = 0; i < edit.size(); i++ ) {
                    if ( edit.isSelected( i ) ) {
                        toDelete.add( new Value( edit.getDocument( i, false ) ) );
                    }
                }
            }
        }

        // An empty selection only shows an error and opens no dialog.
        if ( toDelete.size() == 0 ) {
            showMessage( Loc.error( "Please select at least one entry" ) );
        } else {
            ExtendedActionListener afterDelete = new EditListActionListener( view );
            ArchiveManagerContainer archives = ArchiveManagerContainer.getInstance( application );
            application.show( new DeleteSelectionDialog( application,
                    afterDelete, toDelete, archives ) );
        }

    }


    /**
     * Gathers the row documents for save and reload. Under gui5 each link in the view's Entries
     * field is looked up in the commit buffer: a link with no buffered row view is skipped, and
     * one whose view has no document is removed from this view's Entries collection. Under gui4
     * links go through checkDocument and unresolved links are removed the same way. Otherwise the
     * EditListView's documents are read by position, skipping nulls, and with no such sub-view the
     * result is empty.
     */
    private List<Document> getEntries( View view ) throws Exception {

        List<Document> result = new ArrayList<>();

        if ( application.gui5() ) {
            for ( Value link : view.getFieldValue( "Entries" ).collectionValue() ) {
                Gui5EnabledView rowView = ( ( Gui5Application ) application ).getCommitBuffer().find( new Gui5Ref( link.documentLinkValue() ) );
                if ( rowView != null ) {
                    Document entry = rowView.getDocument();
                    if ( entry != null ) {
                        result.add( entry );
                    } else {
                        getDocument().collectionValue( "Entries" ).remove( link );
                    }
                }
            }
        } else if ( application.gui4() ) {
            for ( Value link : getDocument().collectionValue( "Entries" ) ) {
                Document entry = link.documentLinkValue().checkDocument();
                if ( entry != null ) {
                    result.add( entry );
                } else {
                    getDocument().collectionValue( "Entries" ).remove( link );
                }
            }
        } else {
            EditListView edit = getEditListView( view );
            if ( edit != null ) {
                for ( int i = 0; i < edit.size(); i++ ) {
                    Document entry = edit.getDocument( i, false );
                    if ( entry != null ) {
                        result.add( entry );
                    }
                }
            }
        }

        return result;
    }


    /**
     * Returns the first sub-view from getSubViews(false) that is an EditListView, or null when
     * none is.
     */
    private EditListView getEditListView( View view ) {
        for ( View subView : view.getSubViews( false ) ) {
            if ( subView instanceof EditListView ) {
                return ( EditListView ) subView;
            }
        }
        return null;
    }


    /**
     * Runs when the delete dialog closes; only on the "OK" command does it remove the rows the
     * dialog reports as deleted, from the view document's Entries collection under gui4 or from
     * the EditListView otherwise, then redraw the view.
     */
    private class EditListActionListener implements ExtendedActionListener {

        private View view;

        @Override
        public void actionPerformed( ActionEvent actionEvent ) throws Exception {
            if ( actionEvent.getActionCommand().equals( "OK" ) ) {
                // The source is cast without a check, so this listener only handles events raised
                // by a DeleteSelectionDialog.
                DeleteSelectionDialog dialog = ( DeleteSelectionDialog )
                        actionEvent.getSource();
                ValueList deleted = dialog.getDeleted();
                if ( application.gui4() ) {
                    for ( int i = 0; i < deleted.size(); i++ ) {
                        view.getDocument().collectionValue( "Entries" ).remove(
                                deleted.get( i ) );
                    }
                } else {
                    EditListView edit = getEditListView( view );
                    if ( edit != null ) {
                        for ( int i = 0; i < deleted.size(); i++ ) {
                            edit.remove( deleted.get( i ) );
                        }
                    }
                }
                view.redisplay( true );
            }
        }

        public EditListActionListener( View view ) {
            this.view = view;
        }

    }

}
