/*
 * Receives list commands from a web page and turns them into operations on a ListModel. These
 * cover row selection, paging through its Scroller, sorting, clipboard copy, cut and paste,
 * removal and deletion, search and filters, expanding tree rows, reports, and opening rows or
 * running configured actions on them. Commands arrive either as act methods called with a request,
 * id and value, or through performAction, which first applies a selection string and then finds
 * the act method by reflection. Results reach the page as an ActionReply set on the current
 * transaction, or as a dialog or error shown through the ListTag. Several operations that alter
 * the entries then notify the optional ListChangeCallback, and a CollectionReturnCode other than
 * OK from the model becomes an error dialog.
 */
package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.ReloadInfo;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.filter.gui.SimpleFilterSelector;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.util.CollectionReturnCode;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.gui.SimpleSelectorView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractController;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.GroupAction;
import com.cyteto.v20.gui.cgi.list.ListChangeCallback;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.util.ListUtils;
import com.cyteto.v20.gui.multiselect.IncludeTarget;
import com.cyteto.v20.gui.multiselect.MultiSelectUtils;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.selection.impl.DefaultReportSelection;
import com.cyteto.v20.trace.TransactionTrace;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.exception.ExceptionUtils;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Acts as the action listener for dialogs it opens, through actionPerformed, and as the include
 * target that receives values picked in a multi-select selector, through the include methods.
 */
public class ListController
extends AbstractController
implements ExtendedActionListener, IncludeTarget, Controller {

    /**
     * Dispatches incoming ActionEvents for this controller; it is created once in the constructor
     * and bound to this instance.
     */
    private ActionListenerHelper actionListenerHelper;

    private FieldProperties fieldProperties;
    private ListConfig config;
    private ListModel model;
    /**
     * Search text stored by setQuicksearch and read later by actQuicksearch, so the setter must
     * run first within the request.
     */
    private String quicksearch;
    private ListTag tag;
    private ReportManager reportManager;
    /**
     * Optional listener set through setChangeCallback; it stays null until then, and
     * listEntriesChanged skips the call while it is null.
     */
    private ListChangeCallback changeCallback;

    public ListController(WebBasedApplication application,
    ListModel model, ListConfig config, FieldProperties fieldProperties,
    ListTag tag, ReportManager reportManager, boolean isMultiSelectPane) {

        // Registers with the application as a late performer; the isMultiSelectPane argument is
        // not stored.
        super( application, ServletApplication.LATE_PERFORMER );

        this.model = model;
        this.config = config;
        this.fieldProperties = fieldProperties;
        this.tag = tag;
        this.reportManager = reportManager;

        actionListenerHelper = new ActionListenerHelper( this );

    }

    /**
     * Runs the configured "new" action for the collection field of the tag's document; a non-null
     * result from ListUtils is an error and is shown on the tag rather than thrown.
     */
    public void actAddEntry( Request request, String id, String value ) {

        String newAction = config.getNewAction();

        LocalizeableObject error =
        ListUtils.performCreateNewAction(
          application, tag.getDocument(), tag.getCollectionFieldIndex(),
          newAction );

        if (error != null) {
            tag.showError( error );
        }

    }

    public void actCancelSelection( ActionEvent e, View dialog )
    throws Exception {

        application.close( dialog );

    }

    public void actConfirmDelete( Request request, String id, String value ) {

        deleteSelected();

    }

    /**
     * Adds every entry ticked in the selector to the model. A failed add shows an error dialog for
     * that entry and the loop goes on with the rest, so a partial add is possible.
     */
    public void actConfirmSelection( ActionEvent e, View dialog )
    throws Exception {

        SimpleSelectorView selectorView =
          (SimpleSelectorView) dialog;

        ValueList newEntries = selectorView.getCollection();

        for (int i=0; i<newEntries.size(); i++) {

            if (newEntries.isSelected(i)) {

                Value entry = newEntries.get(i);

                CollectionReturnCode returnCode =
                  model.add( entry );

                if (returnCode!=CollectionReturnCode.OK) {

                    ViewDialog errorDialog =
                    new ViewDialog(
                        ViewDialog.ERROR,
                        returnCode.createMessage( fieldProperties ).toString(application),
                        null
                    );

                    tag.showDialog( errorDialog );

                }

            }

        }

        // Sync runs once after all adds, even when some failed, and before the selector dialog
        // closes.
        model.sync();

        application.close( dialog );

    }

    /**
     * Copies the selected rows to the application clipboard and reports how many were copied. With
     * nothing selected the clipboard is left untouched, but the reply still reads with a count of
     * 0.
     */
    public void actCopy( Request request, String id, String value ) {

        List<ListEntry> entries = getSelectedEntries();

        copyToClipboard( entries );

        int count = entries.size();

        // The count is prepended as an untranslated number to a phrase whose noun takes singular
        // or plural form from the same count.
        application.setActionReply(
            new ActionReply(
                ReloadInfo.NoReload,
                Loc.phrase( count, "$0 was copied", Loc.name( count, "Element" ) )
                  .prepend(Loc.untranslated(""+count)).toString(application),
                Severity.Info
            )
        );

    }

    public void actToClipboard( Request request, String id, String value ) {

        List<ListEntry> entries = getSelectedEntries();

        copyToPersonalClipboard( entries );

    }

    /**
     * Puts the selected rows on the clipboard before taking them out of the model, so the removed
     * values can be pasted again.
     */
    public void actCut( Request request, String id, String value ) {

        List<ListEntry> entries = getSelectedEntries();

        copyToClipboard( entries );

        model.remove( entries );

    }

    /**
     * Uses the configured find action when there is one, and shows its failure to the user.
     * Without one it opens the standard multi-select selector with this controller as include
     * target, but only when the application is a ServletApplication; otherwise nothing happens.
     */
    public void actFind( Request request, String id, String value ) {

        String findAction = config.getFindAction();
        if (findAction != null) {

            try {

                application.performViewAction(
                  getView(), findAction );

            }
            catch (Exception x) {
                application.show( x );
            }
        }

        else {

            if (application instanceof ServletApplication) {
                MultiSelectUtils.createStandardSelector(
                  (ServletApplication)application,
                  model.getField(), this, getView() );
            }

        }

    }

    /**
     * Opens a filter selector on the model's field; its result comes back through filterSelect.
     */
    public void actFilter( Request request, String id, String value ) {

        SimpleFilterSelector filterDialog = new SimpleFilterSelector(
        application, model.getField(), this );

        application.show( filterDialog );

    }

    /**
     * Collects every document entry of the model, not just the selected or visible ones, into a
     * new CollectionDocument titled like the list, and opens the report selection view on it.
     */
    public void actReport( Request request, String id, String value ) {

        CollectionDocument base =
          new CollectionDocument( application, model.getTitle() );

        for (ListEntry entry:model) {

            if (entry.isDocument()) {

                // Unresolved entries are resolved first; entries whose document is still null
                // afterwards are left out of the report.
                if (!entry.isResolved()) {
                    entry.resolve( false );
                }

                Document document = entry.getDocument();
                if (document != null) {
                    base.addDocument( document );
                }

            }

        }

        View reportSelector =
          reportManager.createReportSelectionView(
            new DefaultReportSelection(
              reportManager, base, OutputFormat.DEFAULT
            ),
            base
          );

        application.show( reportSelector );

    }


    public void actFirst( Request request, String id, String value ) {
        model.getScroller().start();
    }

    /**
     * Flips the selection of every row in the model, not only the rows in the current scroller
     * window, and asks for the list component to be reloaded.
     */
    public void actInvertSelection( Request request, String id, String value ) {

        for (int i=0; i<model.size(); i++) {
            model.setSelected( i, !model.getSelected(i) );
        }
        application.setActionReply(
            new ActionReply(
              ReloadInfo.ReloadComponent, null, Severity.Info ) );

    }

    public void actionPerformed( ActionEvent e )
    throws Exception {
        actionListenerHelper.handle( e );
    }

    public void actLast( Request request, String id, String value ) {
        model.getScroller().end();
    }

    public void actLess( Request request, String id, String value ) {
        model.getScroller().decrease();
    }

    public void actMore( Request request, String id, String value ) {
        model.getScroller().increase();
    }

    /**
     * Shows all rows, bounded by the configured maximum display size.
     */
    public void actAll( Request request, String id, String value ) {
        model.getScroller().showAll( config.getMaxDisplaySize() );
    }

    /**
     * Opens a row, or runs the action of a clicked column. The id carries a 1-based row number,
     * optionally followed by "_" and a column number that is shifted by 3. For example, "5_4"
     * addresses model row 4 and column index 1.
     */
    public void actNavigate( Request request, String id, String value ) {

        int columnNo = -1;

        // id is "row" or "row_column"
        if (id.indexOf( '_' ) != -1) {
            columnNo = Value.toInt( J.afterFirst(id, "_") ) - 3;
            id = J.beforeFirst( id, "_" );
        }

        // The trace may be null; when present it records the action or document as the final
        // detail of this transaction.
        TransactionTrace trace = application.currentTransaction().transactionTrace;

        // Row numbers from the page are 1-based, hence the -1; a null entry records null as the
        // currently opened value.
        ListEntry entry = model.get(Value.toInt(id)-1);
        CurrentlyOpenedEntry oe =
          application.getComponentOfType( CurrentlyOpenedEntry.class );
        // The currently opened value is set before any action runs, so the column action or open
        // action can find which row was clicked.
        oe.setCurrentlyOpenedValue( entry==null ? null : entry.getValue() );

        List<ListColumn> columnConfigs = model.getColumnConfig().getColumns();

        // A column action takes precedence and ends the method; its failure is only logged, unlike
        // the open action below, whose failure is shown.
        if (columnNo >= 0 && columnNo < columnConfigs.size()) {

            ListColumn columnConfig = columnConfigs.get(columnNo);
            if (columnConfig!=null && J.notEmpty(columnConfig.getColumnAction())) {

                try {
                    if (trace!=null) {
                        trace.setDetailInfo( columnConfig.getColumnAction() );
                        trace.isFinal = true;
                    }
                    application.performViewAction(
                        getView(), columnConfig.getColumnAction()
                    );
                }
                catch (Exception x) {
                    application.log( x );
                }

                return;

            }

        }

        String openAction = config.getOpenAction();

        // Without an open action, only rows holding a document link are opened; other rows do
        // nothing.
        if (openAction!=null) {

            try {
                if (trace!=null) {
                    trace.setDetailInfo( openAction );
                    trace.isFinal = true;
                }
                application.performViewAction(
                    getView(), openAction );
            }
            catch (Exception x) {
                application.show( x );
            }

        }

        else if (
        entry!=null &&
        entry.getValue()!=null &&
        entry.getValue().getType()==Value.DOCUMENT_LINK) {

            // Entries known only to exist, or whose access is denied, show an access error without
            // being resolved.
            if (entry.isExistenceOnly() || entry.isAccessDenied()) {

                application.getCurrentView().showError(
                    new LocalizedString( "Value.AccessRights", "Access denied" )
                );

            }
            else {

                // Resolving with true comes before the broken-link check, which then reports a
                // missing document instead of trying to open it.
                entry.resolve( true );

                if (entry.isBrokenLink()) {
                    notFound();
                }
                else {

                    try {

                        Document doc = entry.getDocument();

                        if (trace!=null) {
                            trace.setDetailInfo( doc.getDisplayName(true) );
                            trace.isFinal = true;
                        }

                        // keep unsaved column values across the reload
                        Map<String, Value> modifiedColumns = new HashMap();
                        // Column values changed in the document but not yet saved are collected
                        // before the reload, which would otherwise replace them with the stored
                        // values.
                        for (ListColumn columnConfig:columnConfigs) {
                            String field = columnConfig.getField();
                            if (doc.hasValue( field )) {
                                Value fieldValue = doc.getValue( field );
                                if (fieldValue.hasChanged()) {
                                    modifiedColumns.put( field, fieldValue );
                                }
                            }
                        }

                        // The entry cache is cleared before the reload so that the document is
                        // read afresh.
                        entry.clearCache();
                        doc.reload();
                        // Figures are recalculated for display only when the reloaded document is
                        // persistent and has figures.
                        if (doc!=null && doc.getChangeState().isPersistent()) {
                            if (doc.hasFigures()) {
                                doc.recalculateFigures(
                                  new FigureAgeDefinition(
                                    FigureAgeMode.VIEW_DISPLAY
                                  ), true, false
                                );
                            }
                        }

                        // The saved column edits are written back after the reload and figure
                        // recalculation, so the user's changes win over the stored values.
                        for (String field:modifiedColumns.keySet()) {
                            doc.setValue( field, modifiedColumns.get(field) );
                        }

                        application.show( entry.getDocument() );

                    }
                    catch (ApplicationException x) {
                        application.show( x );
                    }
                    catch (DatastoreException x) {
                        // A datastore failure while reading or reloading is reported as a document
                        // not found, not as an exception dialog.
                        notFound();
                    }

                }

            }

        }

    }

    /**
     * Reports a missing document as an error reply without reloading the page.
     */
    private void notFound() {

        application.setActionReply(
            new ActionReply(
                ReloadInfo.NoReload,
                Loc.error("Document not found in datastore").toString(application),
                Severity.Error
            )
        );

    }

    public void actNext( Request request, String id, String value ) {
        model.getScroller().forward();
    }

    /**
     * Pastes the application clipboard into the model; only a successful paste notifies the change
     * callback, and a failure becomes an error dialog on the tag.
     */
    public void actPaste( Request request, String id, String value ) {

        CollectionReturnCode returnCode = model.pasteFromClipboard();

        if (returnCode != CollectionReturnCode.OK) {

            tag.showDialog(
              new ViewDialog(
                ViewDialog.ERROR,
                returnCode.createMessage(fieldProperties).toString(
                  application ),
                null
              )
            );

        }

        else listEntriesChanged();

    }

    private void listEntriesChanged() {
        if (changeCallback != null) {
            changeCallback.callback();
        }
    }

    public void actPrev( Request request, String id, String value ) {
        model.getScroller().backward();
    }

    /**
     * Runs the search with the text stored earlier by setQuicksearch, which may be null if no
     * setter call came first, and then notifies the change callback.
     */
    public void actQuicksearch( Request request, String id, String value )
    throws Exception {

        model.quickSearch( quicksearch, true );

        listEntriesChanged();

    }

    public void actRemoveFilter( Request request, String id, String value )
    throws Exception {
        model.removeFilter();
    }

    /**
     * Removes the selected rows from the list and reports how many. The count is taken before
     * removal, so the message names the rows that were removed.
     */
    public void actRemove( Request request, String id, String value ) {

        List<ListEntry> selectedEntries = getSelectedEntries();

        int count = selectedEntries.size();

        model.remove( selectedEntries );

        listEntriesChanged();

        application.setActionReply(
            new ActionReply(
                ReloadInfo.ReloadComponent,
                Phrase.wasRemoved(count, Loc.name(count, "Element"))
                  .prepend(Loc.untranslated(""+count)).toString(application), Severity.Info
            )
        );

    }

    /**
     * Does not delete right away: it asks for confirmation through reallyDelete, and the actual
     * delete runs in actConfirmDelete.
     */
    public void actRemoveAndDelete( Request request, String id, String value ) {
        reallyDelete( "Delete" );
    }

    /**
     * Resolves every entry of the model that is not yet resolved, using the same non-forcing mode
     * as actReport.
     */
    public void actResolve( Request request, String id, String value ) {
        for (ListEntry entry:model) {
            if (!entry.isResolved()) {
                entry.resolve( false );
            }
        }
    }

    /**
     * The id is the 0-based column index. Only that column's sort order is changed, and then the
     * whole column configuration is passed to the model for sorting.
     */
    public void actSortAsc( Request request, String id, String value ) {
        int i = Value.toInt( id );
        getColumn(i).setSortOrder( SortOrder.ASCENDING );
        model.sort( model.getColumnConfig() );
    }

    public void actSortDesc( Request request, String id, String value ) {
        int i = Value.toInt( id );
        getColumn(i).setSortOrder( SortOrder.DESCENDING );
        model.sort( model.getColumnConfig() );
    }

    public void actSortUnsorted( Request request, String id, String value ) {
        int i = Value.toInt( id );
        getColumn(i).setSortOrder( SortOrder.UNSORTED );
        model.sort( model.getColumnConfig() );

    }

    /**
     * Replaces the clipboard contents with the entries' values, in list order. An empty list
     * leaves the old contents in place, because the clear is inside the size check.
     */
    private void copyToClipboard( List<ListEntry> entries ) {

        if (entries.size() > 0) {

            ValueList clipboard = application.getClipboard();
            clipboard.clear();

            for (ListEntry entry:entries) {
                clipboard.add( entry.getValue() );
            }

        }

    }

    /**
     * Adds each non-null value to the personal clipboard and saves it only when at least one value
     * was added. Any exception is logged, with no message to the user.
     */
    private void copyToPersonalClipboard( List<ListEntry> entries ) {

        try {

            boolean isChanged = false;

            for (ListEntry entry:entries) {
                Value v = entry.getValue();
                if (v!=null) {
                    application.getPersonalClipboard().add( v, false );
                    isChanged = true;
                }
            }

            if (isChanged) {
                application.getPersonalClipboard().save();
            }

        }
        catch (Exception x) {
            application.log( x );
        }

    }

    /**
     * Deletes the selected entries through the model. A message returned by the model is shown as
     * an error, yet the change callback still runs afterwards, because some entries may have
     * changed.
     */
    private void deleteSelected() {

        try {

            LocalizedString message =
              model.delete( getSelectedEntries() );

            if (message!=null) {
                getView().showError( message );
            }

            listEntriesChanged();

        }
        catch (ApplicationException x) {
            application.show( x );
        }

    }

    /**
     * Walks the column configuration by iterator to reach the column at the given 0-based
     * position.
     */
    private ListColumn getColumn( int columnNo ) {

        return CollectionUtils.getByIndex(
          model.getColumnConfig().getColumns().iterator(), columnNo );

    }

    public ListConfig getConfig() {
        return config;
    }

    public ListModel getModel() {
        return model;
    }

    public String getQuicksearch() {
        return quicksearch;
    }

    /**
     * Builds a new list of the selected entries in model order; the result is empty, never null,
     * when nothing is selected.
     */
    private List<ListEntry> getSelectedEntries() {

        List<ListEntry> list = new ArrayList();

        for(ListEntry entry:model){
            if(entry.getSelected()){
                list.add( entry );
            }
        }

        return list;

    }

    public boolean hasSelectedEntries() {

        for(ListEntry entry:model){
            if(entry.getSelected()){
                return true;
            }
        }

        return false;

    }

    /**
     * Every method name is handled, while pre- and post-handling are reported as not wanted.
     */
    public boolean isHandle( String methodName ) {
        return true;
    }

    public boolean isPostHandle( String methodName ) {
        return false;
    }

    public boolean isPreHandle( String methodName ) {
        return false;
    }

    /**
     * Deselects only the rows in the current scroller window, from getPosition to getLastPosition
     * inclusive.
     */
    public void preHandle() {
        setEntriesSelected( false );
    }

    /**
     * Shows a yes/no confirmation only when some row is selected. Option ids are built from the
     * given id, so "Delete" yields "ConfirmDelete" and "CancelDelete", and the "act." prefix is
     * applied to them.
     */
    private void reallyDelete( String id ) {

        if (hasSelectedEntries()) {

            String[] ids = new String[]{ "Confirm"+id, "Cancel"+id };
            String[] captions = new String[]{
            application.getCaption( "System", "YES" ),
            application.getCaption( "System", "NO" )
            };

            ViewDialog confirmDialog = new ViewDialog(
                ViewDialog.CONFIRM,
                application.getCaption( "Question", "REALLY_DELETE" ),
                null,
                ids,
                captions
            );

            confirmDialog.setOptionPrefix( "act." );

            tag.showDialog( confirmDialog );

        }

    }

    /**
     * The value is a 1-based row number, and the row is only ever selected here, never deselected.
     */
    public void setCheck( Request request, String id, String value ) {
        setEntrySelected( Value.toInt(value)-1, true );
    }

    public void setConfig( ListConfig config ) {
        this.config = config;
    }

    /**
     * Both bounds of the loop are inclusive, so the last visible position is included.
     */
    public void setEntriesSelected( boolean selected ) {

        Scroller scroller = model.getScroller();

        for (
        int i=scroller.getPosition(); i<=scroller.getLastPosition(); i++ ) {
            model.setSelected( i, selected );
        }

    }

    public void setEntrySelected( int index, boolean selected ) {
        model.setSelected( index, selected );
    }

    public void setModel( ListModel model ) {
        this.model = model;
    }

    public void setQuicksearch( Request request, String id, String value ) {
        setQuicksearch( value );
    }

    public void setQuicksearch( String value ) {
        this.quicksearch = value;
    }

    public void setSelection( Request request, String id, String value ) {
        setSelection( value );
    }

    /**
     * Applies a selection string such as "S3 4_S7". StringTokenizer never returns empty tokens, so
     * charAt(0) always has a character to read.
     */
    private void setSelection( String value ) {

        if (J.notEmpty(value)) {

            StringTokenizer st = new StringTokenizer( value, " _" );

            while (st.hasMoreElements()) {

                String token = st.nextToken().trim();

                boolean select = false;

                // "S<n>" selects row n, "<n>" deselects it
                if (token.charAt(0) == 'S') {
                    select = true;
                }

                int i = Value.toInt(select ? token.substring( 1 ) : token );
                i--;

                // Indexes at or beyond the model size are skipped; there is no lower bound check.
                if (i < model.size()) {
                    model.setSelected( i, select );
                }

            }

        }

    }

    /**
     * The id is a 1-based row number, converted to the model index before expanding or collapsing
     * that entry.
     */
    public void actExpand( Request request, String id, String value ) {
        ListEntry entry= model.get(Value.toInt(id)-1);
        model.expand(entry);
    }

    public void actCollapse( Request request, String id, String value ) {
        ListEntry entry= model.get(Value.toInt(id)-1);
        model.collapse(entry);
    }

    public void actExpandAll( Request request, String id, String value ) {
        model.expandAll();
    }

    public void actCollapseAll( Request request, String id, String value ) {
        model.collapseAll();
    }

    public void setChangeCallback( ListChangeCallback callback ) {
        changeCallback = callback;
    }

    /**
     * Pastes the values picked in the filter selector into the model, with the same error-dialog
     * or callback handling as actPaste.
     */
    public void filterSelect( ActionEvent e, View selector ) {

        SimpleFilterSelector list = (SimpleFilterSelector)selector;

        CollectionReturnCode returnCode =
          model.paste( list.getSelectedValues().iterator() );

        if (returnCode != CollectionReturnCode.OK) {

            tag.showDialog(
              new ViewDialog(
                ViewDialog.ERROR,
                returnCode.createMessage(fieldProperties).toString(
                  application ),
                null
              )
            );

        }

        else listEntriesChanged();

    }

    /**
     * Called when the selector hands back a single value; it is wrapped in a one-element list and
     * pasted like a batch.
     */
    public void include( Value value ) {

        CollectionReturnCode returnCode =
          model.paste( Collections.singletonList(value) );

        if (returnCode != CollectionReturnCode.OK) {

            tag.showDialog(
              new ViewDialog(
                ViewDialog.ERROR,
                returnCode.createMessage(fieldProperties).toString(
                  application ),
                null
              )
            );

        }

        else listEntriesChanged();

    }

    public void include( ValueList values ) {

        CollectionReturnCode returnCode =
          model.paste( values.iterator() );

        if (returnCode != CollectionReturnCode.OK) {

            tag.showDialog(
              new ViewDialog(
                ViewDialog.ERROR,
                returnCode.createMessage(fieldProperties).toString(
                  application ),
                null
              )
            );

        }

        else listEntriesChanged();

    }

    /**
     * Tells the selector that more than one include may be delivered to this target.
     */
    public boolean allowMultipleIncludes() {
        return true;
    }

    /**
     * Reads the CaptionsCategory property of the tag's collection field; it returns null when the
     * property is absent.
     */
    public String getCaptionsCategory() {

        Value v = tag.getDocument().getProperty(
        tag.getCollectionFieldIndex(), "CaptionsCategory" );

        return v==null ? null : v.stringValue();

    }

    public void actTransfer( Request request, String id, String value ) {
        model.getMultiSelect().includeSelection();
    }

    /**
     * The id has the form "row_icon". The row number is passed as it stands, without the -1 used
     * by actNavigate.
     */
    public void actRowAction( Request request, String id, String value ) {

        int row = Value.toInt( J.beforeFirst(id, "_") );
        String actionCode = J.afterFirst( id, "_" );

        performRowAction( row, actionCode );

    }

    /**
     * Runs every configured row action whose icon equals the action code, stopping at the first
     * one that completes, and returns the transaction's reply. If an action throws, it is logged
     * and later matches are tried. When none completes, an undefined icon is logged and NO_REPLY
     * is returned.
     */
    public ActionReply performRowAction( int row, String actionCode ) {

        ListEntry entry = model.get( row );

        for (RowAction rowAction:getConfig().getRowActions()) {

            if (J.equal(rowAction.getIcon(), actionCode)) {

                try {

                    // The row's value is recorded as currently opened before the action runs, so
                    // the action can find the row it was invoked on.
                    CurrentlyOpenedEntry oe =
                      CurrentlyOpenedEntry.getInstance(
                        application
                      );
                    oe.setCurrentlyOpenedValue( entry.getValue() );

                    application.performViewAction(
                      getView(), rowAction.getActionCommand() );

                    return application.currentTransaction().getActionReply();

                }
                catch (Exception x) {
                    BSM.fatal( x, "Error in row action" );
                }

            }

        }

        BsmLogger.logger.fatal(
          "Undefined row action icon " + actionCode );

        return ActionReply.NO_REPLY;

    }

    /**
     * Prefers the view the tag belongs to and falls back to the application's current view when
     * the tag has none.
     */
    private View getView() {
        return tag.getView()!=null ? tag.getView() : application.getCurrentView();
    }

    /**
     * Applies the given selection to the list and then invokes the act method
     * named by the command.
     *
     * @param  selection  the selection tokens, separated by blanks or "_"
     *                    ("S3" selects row 3, "3" deselects it)
     * @param  command    the command; the part after the last ".act." names the
     *                    method, for example "list.act.filter" calls actFilter
     * @return            the {@link ActionReply} object
     */
    public ActionReply performAction( String selection, String command ) {

        setSelection( selection );

        String methodName = J.afterLast( command, ".act." );

        // Only act methods with the signature (Request, String, String) can be found this way.
        Class<?>[] params = new Class[]{
          Request.class, String.class, String.class
        };

        if (J.notEmpty(methodName)) {

            // Only the first letter of the name is capitalised and "act" is put before it, so
            // "removeAndDelete" maps to actRemoveAndDelete.
            methodName = "act" + Character.toUpperCase(methodName.charAt(0))
                + methodName.substring(1);

            try {

                Method method = getClass().getMethod( methodName, params );
                // The method receives null for all three arguments; it works from the selection
                // applied above and the controller's fields.
                method.invoke( this, new Object[3] );

                ActionReply reply = application.currentTransaction().getActionReply();

                // Without a reply from the act method, a submit reply is returned instead.
                if (reply == null) {
                    reply = new ActionReply( ReloadInfo.Submit, null, Severity.Info );
                }

                // The model is synced only after a successful call, before the reply is returned.
                model.sync();

                return reply;

            }
            catch (Throwable x) {

                BsmLogger.logger.fatal(
                  "Error while invoking method " + methodName,
                  x );

                return new ActionReply(
                  ReloadInfo.NoReload,
                  application.getCaption( "System", "Error" ) + " " +
                  ExceptionUtils.describe( x ).toString(application),
                  Severity.Error
                );

            }

        }
        else {

            BsmLogger.logger.fatal(
              "Undefined list action " + command );

            return ActionReply.NO_REPLY;

        }

    }

    /**
     * Runs each group action whose name equals the id. The target command is that action's command
     * with the part of value after its first "_" appended, so a command "open" and value "x_42"
     * give "open42".
     */
    public void actGroupAction( Request request, String id, String value )
    throws Exception {

        for (GroupAction groupAction:config.getGroupActions()) {

            if (J.equal(groupAction.getName(), id)) {
                application.performViewAction(
                  groupAction.getTargetView(),
                  groupAction.getActionCommand() + J.afterFirst(value, "_")
                );
            }

        }

    }

}
