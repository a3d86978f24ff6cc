/*
 * Static helpers that carry out the commands of a document view: saving, deleting, duplicating,
 * copying, running configured actions, confirming field values, listing referrers, recalculating
 * figures and rebuilding a view after a layout change. Much of the behaviour is chosen by
 * properties on the document or its fields, such as Action_, Confirm_, HistoryAction,
 * DuplicateAction, OnConfirm and RecalculateFigures, with a built-in default when the property is
 * absent. saveView is the central path. It validates the editors, begins a user transaction for
 * top-level views, writes the document, and recovers from duplicate keys by regenerating
 * autonumbers. It then commits, or rolls back after showing the error, and refreshes the affected
 * views. Sub-views join the caller's transaction instead of opening their own.
 */
package com.cyteto.v20.gui.gui5.migration;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.ReloadInfo;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.ConstraintViolationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.NoDatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.sql.SqlUtils;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.relation.Relation;
import com.cyteto.v20.document.relation.RelationManager;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.util.Referrers;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.gui.DeleteSelectionDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.html.DocumentFormatingContext;
import com.cyteto.v20.gui.constants.ViewCallbackType;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutManager;
import com.cyteto.v20.gui.menubar.MenuBar;
import com.cyteto.v20.gui.velocity.engine.VelocityComponent;
import com.cyteto.v20.history.HistoryView;
import com.cyteto.v20.intro.base.StandardSearchAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.gui.LogView;
import com.cyteto.v20.mail.mail2.Mail;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedExternalRecipient;
import com.cyteto.v20.stateflow.StateChangeDialog;
import com.cyteto.v20.stateflow.StateFlowManager;
import com.cyteto.v20.templating.velocity.impl.FileTemplateAdapter;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;
import com.cyteto.v20.util.thread.TransactionStoppedException;
import com.cyteto.v20.workflow.eventlog.gui.DocumentRelatedEventLogView;
import com.cyteto.v20.workflow.gui.DocumentRunningWorkflows;

import java.awt.event.ActionEvent;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.velocity.Template;
import org.apache.velocity.context.Context;

/**
 * Java5-Version gui.gui5 migration
 */
public class Migration {

    /**
     * @return True if document could be saved successfully, false otherwise
     */
    public static boolean saveView( SaveView saveView, boolean saveSubViews ) {
        // Passes saveWithNewAutoNumber=false. On a duplicate key for a new document, the
        // autonumber keys are regenerated, but the transaction is rolled back and an error is
        // shown instead of retrying the save.
        return saveView(saveView, saveSubViews, false);
    }

    /**
     * @return True if document could be saved successfully, false otherwise
     */
    private static boolean saveView( SaveView saveView, boolean saveSubViews, boolean saveWithNewAutoNumber ) {
        // Stays false on every early return and on every failure path, so the result is true only
        // when document.save succeeded or an unchanged edit-list document was skipped.
        boolean saved = false;
        Application application = saveView.getApplication();
        // Sub-views run inside the parent's save: they skip editor notification and validation,
        // never begin or commit a transaction, and do not trigger updateOpenViews.
        boolean isSubView = saveView.isSubView();
        // Edit list documents are only saved if they need saving
        if ( saveView.isEditListDocumentView() ){
            // An edit-list document with nothing to save counts as saved and returns before any
            // transaction or validation work; otherwise willSaveNow is signalled first.
            if( !saveView.needSave() ){
                return true;
            }
            else {
                saveView.willSaveNow();
            }
        }

        if( !isSubView ) {
            saveView.notifyEditorsOnBeforeSave();
        }

        Document document = saveView.getDocument();

        //Components (DocumentTables) might save their subviews
        if ( saveSubViews ){
            // A new top-level document is inserted first, through a nested save with its backlinks
            // cleared, so that it is persistent before saveSubViews runs. If it is still not
            // persistent afterwards, the nested save has already shown its error and this save
            // stops with false.
            if ( !isSubView && document.getChangeState().isPersistent() == false ){
                insertWithoutBacklinks(saveView);
                if ( document.getChangeState().notPersistent() ){
                    return false;
                }
            }
            // Sub-views are saved before the parent's own validation and before this method begins
            // its transaction at the begin call below.
            saveView.saveSubViews();
        }

        if ( isSubView == false ){
            // Document validation
            document.setValidity(null);
            saveView.saveEditors();
            DocumentValidity validity = document.getValidity(false);
            if ( validity != null ){
                saveView.showValidity(validity,false);
                if ( validity.isSaveable() == false ){
                    return false;
                }
            }
        }


        try {

            // The datastore is only used to decide whether a sub-view's document is written at
            // all.
            Datastore datastore = null;
            if ( document != null ){
                datastore = document.getDatastore();
            }
            // The transaction is fetched for every view but begun only for top-level ones. A
            // sub-view's setRollbackOnly therefore marks the enclosing transaction.
            UserTransaction transaction = application.getUserTransaction();
            if ( isSubView == false ){
                transaction.begin();
            }

            // Save invisible fields document in edit table
            if ( saveView.isEditListView() ) {
                // Invisible documents of an edit table are written within the same transaction,
                // before the main document.
                saveView.saveInvisibleDocuments(transaction);
            }

            // Top-level documents are always written; a sub-view's document is written only when
            // it has a datastore.
            if ( isSubView == false || datastore != null ){

                // Captured before save, because a successful insert makes the document persistent.
                // fireCallback later uses it to tell an insert from an update.
                boolean update = document.getChangeState().isPersistent();
                try {
                    // In an edit-list document view, a document that needs no save is treated as
                    // saved without being written.
                    if ( !saveView.isEditListDocumentView() || document.getChangeState().needSave() ) {
                        saved = document.save(false);
                    }
                    else {
                        saved = true;
                    }

                    // The validity goes to the parent table when the view reuses it. Otherwise the
                    // view shows it itself, but only outside gui5.
                    DocumentValidity validity = document.getValidity();
                    //Show validity
                    if ( saveView.reuseParentTable() ){
                        saveView.getParentViewTag().showValidity(validity,document,true);
                    }
                    else {
                        if ( application.gui5() == false ){
                            saveView.showValidity(validity,false);
                        }
                    }

                    // When the first save fails and the validity holds only warnings, the save is
                    // repeated with the flag true and a confirmation is shown. Example: a document
                    // with a warning only → save(false) returns false → save(true) writes it.
                    if ( saved == false && validity != null && validity.getValidity() == DocumentValidityTypes.WARNINGS ) {
                        saved = document.save(true);
                        saveView.showMessage(
                                application.getCaption("System","Document was saved")
                            );
                    }

                    if ( saved ){

                        // Figures are recalculated only for documents that are now persistent and
                        // have figures, using the VIEW_DISPLAY age.
                        if ( document != null && document.getChangeState().isPersistent() && document.hasFigures() ){
                            document.recalculateFigures(new FigureAgeDefinition(FigureAgeMode.VIEW_DISPLAY),true,false);
                        }

                        // Update title etc.
                        saveView.registerView();

                        // Fire callback
                        saveView.fireCallback(update);

                    }
                    else {
                        // A failed save marks the transaction for rollback. The RollbackException
                        // from the commit below is then swallowed, because the error was already
                        // reported.
                        transaction.setRollbackOnly();
                    }

                }
                catch( com.cyteto.v20.datastore.DuplicateKeyException ex ){

                    // Recovery by new keys is tried only for documents that were never stored. A
                    // duplicate key on an existing document is reported directly in the else
                    // branch.
                    if ( document.getChangeState().notPersistent() ){
                        // Try to find a new primary key
                        // (if autonumber is used and not specified)

                        try {

                            // Check if we have an autonumber
                            boolean documentHasAutoNumber = false;

                            // Every field is checked. A field gets a new autonumber when it has
                            // one and is either a key, or unique (Unique or FieldUnique true) with
                            // a non-null value. Example: key field with autonumber → renumbered;
                            // unique field with null value → left alone.
                            for( int f=0; f<document.size(); f++ ){

                                boolean fieldUnique = false;

                                Value uniqueProperty = document.getProperty(f,"Unique");
                                Value fieldUniqueProperty = document.getProperty(f,"FieldUnique");
                                if ( J.notNull(uniqueProperty) && uniqueProperty.booleanValue() ||
                                     J.notNull(fieldUniqueProperty) && fieldUniqueProperty.booleanValue() ){
                                    fieldUnique = true;
                                }

                                // Key or unique with content - only executed if "f" is key or unique
                                if ( (document.isKey(f) || fieldUnique && !document.getValue(f).isNull() ) && document.hasAutoNumber(f) ){
                                    document.autoNumber(f);
                                    documentHasAutoNumber = true;
                                }

                            }

                            // The retry only happens when called from insertWithoutBacklinks. It
                            // goes through the public overload, which passes false, so a second
                            // duplicate key is not retried again. Without the retry, the new keys
                            // stay in the document but the transaction rolls back, and the user's
                            // next save uses them.
                            if ( documentHasAutoNumber ){
                                LocalizedString message = Loc.error("Document with the same key is already stored in the datastore; new keys were generated");
                                if ( saveWithNewAutoNumber ){
                                    saveView(saveView,false);
                                    if ( document.getChangeState().isPersistent() ){
                                        // The success message appears only if the retried save
                                        // actually made the document persistent.
                                        saveView.showMessage(message.toString(application));
                                    }
                                }
                                else {
                                    transaction.setRollbackOnly();
                                    application.log(ex);
                                    String error = Loc.error("Error").toString(application)+": ";
                                    saveView.showError(Loc.prepend(error,message));
                                }
                            }
                            else {
                                // No autonumbered key field exists, so no new key can be produced;
                                // roll back and report.
                                transaction.setRollbackOnly();
                                application.log(ex);
                                saveView.showError(
                                            Loc.error("Document with the same key is already stored in the datastore")
                                        );
                            }

                        }
                        catch( NumberExceededException autoEx ){
                            // This branch shows its own message and does not log, unlike the
                            // generic autonumber failure below.
                            transaction.setRollbackOnly();
                            saveView.showError(Loc.error("Document with the same key is already stored in the datastore; new keys could not be generated: Autonumber exceeded")
                                            , autoEx
                                    );
                        }
                        catch( AutoNumberException autoEx ){
                            transaction.setRollbackOnly();
                            application.log(autoEx);
                            saveView.showError(
                                        Loc.error("Document with the same key is already stored in the datastore; new keys could not be generated")
                                        ,autoEx
                                    );
                        }
                        catch( DatastoreException dex ){
                            transaction.setRollbackOnly();
                            application.log(dex);
                            saveView.showError(
                                        Loc.error("Document with the same key is already stored in the datastore; new keys could not be generated")
                                        ,dex
                                    );
                        }
                    }
                    else {
                        transaction.setRollbackOnly();
                        application.log(ex);
                        saveView.showError(Loc.error("Document with the same key is already stored in the datastore"),ex);
                    }
                }
                catch( com.cyteto.v20.datastore.ConstraintViolationException ex ){
                    // Every catch below first marks the transaction for rollback, so the commit
                    // after the block cannot persist a partial save.
                    transaction.setRollbackOnly();

                    String sqlState = ex.getSQLState();
                    int vendorCode = ex.getVendorCode();
                    String systemMessage = ex.getSystemMessage();

                    // SqlUtils maps the violation to document fields where it can. Example with
                    // two fields found: "Likely concerned fields, Name, Code", because each
                    // caption is appended with a leading ", ".
                    LocalizedString errorMessage = Phrase.cannotSave(Loc.name("Document"));

                    List<String> concernedFields = SqlUtils.findConcernedFields(ex, document);
                    if ( concernedFields.size() > 0 ){
                        errorMessage.append(Loc.system("Likely concerned fields"));
                        for (int i = 0; i < concernedFields.size(); i++) {
                            String fieldName = concernedFields.get(i);
                            errorMessage.append(", ", document.getCaption(fieldName));
                        }
                    }
                    else {
                        // Only when no field can be named is the exception logged, and the raw SQL
                        // state, vendor code and system message are put into the message.
                        application.log(ex);
                        errorMessage.append( Loc.error(
                                    "Database constraint violated. (SQLCode=$0, Vendor code=$1, System message=$2)",
                                    sqlState ,vendorCode, systemMessage
                                )
                        );
                    }
                    saveView.showError(errorMessage, ex);
                }
                catch( DataNotFoundException ex ){
                    transaction.setRollbackOnly();
                    application.log(ex);
                    saveView.showError(Loc.error("Document not found in datastore"),ex);
                }
                catch( NoDatastoreException ex ){
                    transaction.setRollbackOnly();
                    saveView.showError(Loc.error("Document has no datastore").append("<br>",ex),ex);
                }
                catch( DatastoreException cex ){
                    transaction.setRollbackOnly();
                    saveView.showError(Loc.error("DATASTORE_ERROR").append("<br>",cex),cex);
                }
                catch( ApplicationException cex ){
                    // ApplicationException catches whatever application failure the more specific
                    // datastore catches above did not handle.
                    transaction.setRollbackOnly();
                    saveView.showError(
                            Loc.error("Error saving the document")
                                .append(":<br>",Loc.untranslated(cex.getLocalizedMessage(application))),
                            cex
                        );
                }
            }

            if ( isSubView == false ){
                try {
                    // Commit happens only at top level. A transaction marked rollback-only makes
                    // commit throw RollbackException, which is expected here.
                    transaction.commit();
                }
                catch( javax.transaction.RollbackException rex ){
                    // Rolled back on purpose, errors were already shown
                }
                catch( HeuristicMixedException ex ){
                    // Heuristic outcomes are only logged, and saved keeps the value it had.
                    application.log(ex);
                }
                catch( HeuristicRollbackException ex ){
                    application.log(ex);
                }
            }

        }
        catch (NotSupportedException ex) {
            // Raised when the transaction cannot be begun, committed or marked. The saved flag
            // keeps its value at that moment.
            application.show(ex,"Fatal error: TransactionManager failed");
//Die Anwendung erlaubt offenbar kein Starten einer Transaktion.
        }
        catch (SystemException ex) {
            application.show(ex,"Fatal error: TransactionManager failed");
//Ein Transaktionsfehler ist aufgetreten.
        }

        //Im Sammeldialog muehssen die Views geupdated werden
        saveView.redisplayEditListViews();

        // Other open views are refreshed only once, after the top-level save. The edit-list
        // redisplay above runs for sub-views and failed saves too, though not after the early
        // returns.
        if( !isSubView ) {
            saveView.updateOpenViews();
        }

        return saved;
    }

    /**
     * Saves a new document while backlink fields that point to unsaved documents are temporarily
     * empty. The nested save runs with saveWithNewAutoNumber=true and without sub-views.
     */
    private static void insertWithoutBacklinks(SaveView saveView) {
        Document document = saveView.getDocument();
        Map<String,Value> savedBacklinks = new HashMap<String,Value>();
        for ( DocumentField field : document.getFields() ){
            String fieldName = field.getName();
            // A field is cleared only when it has the BackLink property, holds a value, and every
            // document it links to is either not persistent or cannot be loaded.
            if ( J.notNull(field.getProperty(FieldProperty.BackLink)) && !document.getValue(fieldName).isNull() && allowBackLinkRemoval(document,fieldName) ){
                // The original value is copied before the field is replaced by an empty value of
                // the field's type.
                savedBacklinks.put(fieldName, new Value(document.get(fieldName)));
                document.set(fieldName, new Value(field.getType()));
            }
        }
        try {
            saveView(saveView, false, true);
        }
        finally {
            // The finally block restores a saved value even if the nested save throws. A field
            // that already has content after the save keeps that content instead of being
            // overwritten.
            for ( String fieldName : savedBacklinks.keySet() ){
                ValueList collectionAfterSave = document.collectionValue(fieldName);
                if ( collectionAfterSave == null || collectionAfterSave.size() == 0 ){
                    document.set(fieldName, savedBacklinks.get(fieldName));
                }
            }
        }
    }

    /**
     * Starts from true, so null values and fields of other types always allow removal. For a
     * collection of links, every element must allow it. Example: [unsaved doc, saved doc] → false.
     */
    private static boolean allowBackLinkRemoval(Document document, String fieldName) {
        boolean allow = true;
        Application application = document.getApplication();
        int index = document.getIndex(fieldName);
        byte type = document.getType(index);
        if ( !document.getValue(index).isNull() ){
            // 8: document link, 7: collection
            if ( type == Value.DOCUMENT_LINK ){
                DocumentLink link = document.documentLinkValue(index);
                allow = allowBackLinkRemoval(application, link);
            }
            else if( type == Value.COLLECTION && document.getDefaultType(index) == Value.DOCUMENT_LINK ){
                for ( Value link : document.collectionValue(index) ){
                    allow = allow && allowBackLinkRemoval(application, link.documentLinkValue());
                }
            }
        }
        return allow;
    }

    /**
     * The cached document is used first, then a load is attempted. A BsmException leaves linked
     * null, which counts as removable, as does a document that was never stored.
     */
    private static boolean allowBackLinkRemoval(Application application, DocumentLink link) {
        Document linked = link.checkDocument();
        if ( linked == null ){
            try {
                linked = application.getDocument(link);
            } catch (BsmException ex) {
            }
        }
        return linked == null || linked.getChangeState().notPersistent();
    }

    /**
     * Diese Funktion ueberprueft, ob das Dokument im Loeschdialog
     * wirklich geloescht wurde.
     * Nur dann wird die View geschlossen.
     */
    static class WaitForDeleteDialog implements ExtendedActionListener {
        /**
         * Listener for the delete dialog opened by delete; holds the view whose document it
         * watches.
         */
        private View view;

        public WaitForDeleteDialog( View view ){
            this.view = view;
        }

        @Override
        public void actionPerformed( ActionEvent e ) throws Exception {
            // Any command other than "OK" leaves the view open.
            if ( e.getActionCommand().equals("OK") == false ){
                return;
            }

            // Gelistete Dokumente ermitteln, pruefen ob Link enthalten
            DeleteSelectionDialog dialog = (DeleteSelectionDialog)e.getSource();
            ValueList deleted = dialog.getDeleted();
            // find returns -1 when the link is absent, for example when the user removed it from
            // the selection. Only an actually deleted document closes its view, and the view is
            // closed before the AFTER_DELETE callback fires.
            if ( deleted.find(new Value(new DocumentLink(this.view.getDocument()))) != -1 ){
                this.view.getApplication().close(this.view);
                // Callback-Action (nach geloescht)
                this.view.fireCallback(ViewCallbackType.AFTER_DELETE);
            }

        }

    }

    /**
     * Haengt das aktuelle Dokument in den Loeschdialog.
     */
    public static void delete( View view, ArchiveManagerContainer archives ){

        // The dialog gets a one-entry list holding a link to the view's document, plus this
        // listener, which later checks the outcome.
        WaitForDeleteDialog waitForDialog = new WaitForDeleteDialog( view );

        Application application = view.getApplication();
        ValueList toDelete = new ValueList(application);
        toDelete.add(new Value(new DocumentLink(view.getDocument())));

        // Delete-Dialog oeffnen
        application.show( new DeleteSelectionDialog(application,waitForDialog,toDelete,archives) );

    }

    /**
     * Runs a stored action after the user confirms. It holds the action's property value, not its
     * name, and ignores the value passed to callback. Failures are only logged, not shown.
     */
    private static class ConfirmCallback implements SimpleCallback {

        private String action;
        private View view;
        private Application application;

        public ConfirmCallback( String action, View view, Application application ){
            this.action = action;
            this.view = view;
            this.application = application;
        }

        public void callback( String value ) {
            try {
                application.performViewAction(view, action);
            }
            catch( Exception ex ){
                application.log(ex);
            }
        }

    }

    /**
     * Performs an action linked to a button on a document. If the action
     * is dangerous (Property "Confirm_" + short action name is set) and 'force'
     * is not set, a confirm dialog pops up. Otherwise, it will be performed.
     * @param actionName Action name
     * @param force Perform dangerous actions even if not confirmed
     * @param view
     * @param application
     * @return Action name if a confirm dialog is displayed
     */
    public static String performAction( String actionName, boolean force, View view, Application application ){
        // Stays null unless a confirmation dialog is opened, so a non-null result tells the caller
        // that the action is still pending.
        String confirmedAction = null;
        Document document = view.getDocument();
        // A null or empty name, or a missing Action_ property, does nothing and returns null.
        if ( actionName != null && actionName.length() > 0 ){
            Value actionValue = document.getProperty("Action_"+actionName);
            if ( actionValue != null && actionValue.stringValue() != null ){
                try {

                    // Action-Name ggf. verkuerzen, z.b.: Gesch__Auftrag => Auftrag
                    String shortName = actionName;
                    // Only the part after the first "__" is kept, for example "A__B__C" becomes
                    // "B__C". That short name selects the Confirm_ property and the action
                    // caption.
                    int keySep = actionName.indexOf("__");
                    if ( keySep != -1 ){
                        shortName = actionName.substring(keySep+2);
                    }

                    // Gefaerliche Action?
                    Value actionConfirm = document.getProperty("Confirm_"+shortName);
                    // A dialog appears only when the action is not forced and Confirm_<shortName>
                    // is true. The action then runs later through ConfirmCallback.
                    if ( !force && actionConfirm != null && actionConfirm.booleanValue() ){
                        LocalizedString actionCaption = new LocalizedString("Action",shortName);
                        LocalizedString message = new LocalizedString("System","Please confirm performing of action '$0'",actionCaption);
                        ViewDialog dialog = ViewDialog.pleaseConfirm(
                                message.toString(application),
                                Loc.system("YES").toString(application),
                                Loc.system("NO").toString(application),
                                new ConfirmCallback(actionValue.stringValue(),view,application),
                                null
                            );
                        dialog.setUseDefaultOkCancelIcons(true);
                        confirmedAction = actionName;
                        view.showDialog(dialog);
                    }
                    else {
                        application.performViewAction(view,actionValue.stringValue());
                    }
                }
                catch( BsmException ex ){
                    // BsmException is shown but not logged, whereas the generic catch below both
                    // logs and shows.
                    view.showError(ex,Loc.error("APPLICATION_ERROR").append("<br> ",Loc.untranslated(ex.getLocalizedMessage(application))).toString(application));
                }
                catch( InvocationTargetException ex ){
                    // A TransactionStoppedException, whether thrown directly or wrapped by
                    // reflective invocation, is rethrown so that a stop request escapes this
                    // method instead of being reported as an error.
                    if ( ex.getTargetException() != null && ex.getTargetException() instanceof TransactionStoppedException ){
                        TransactionStoppedException t = (TransactionStoppedException)ex.getTargetException();
                        throw t;
                    }
                    application.log(ex.getCause());
                    view.showError(ex,Loc.error("APPLICATION_ERROR").append("<br> ",Loc.untranslated(ex.getCause())).toString(application));
                }
                catch( TransactionStoppedException ex ){
                    throw ex;
                }
                catch( Exception cex ){
                    application.log(cex);
                    view.showError(cex,Loc.error("APPLICATION_ERROR").append("<br> ",Loc.untranslated(cex.getMessage())).toString(application));
                }

                //Hide multiselectpane after ServletApplication action
                if ( application instanceof ServletApplication ){
                    ((ServletApplication)application).getMultiSelectPane().hide();
                }

            }
        }
        return confirmedAction;
    }

    public static void confirmValue( View view, Document document, String fieldname ){
        // With afterCommit=false, OnConfirm and AutoNumberOnConfirm are always performed when
        // present.
        confirmValue(view, document, fieldname, false);
    }
    public static void confirmValue( View view, Document document, String fieldname, boolean afterCommit ){

        Value action = view.getFieldProperty(fieldname, "OnConfirm");
        Value autoNumberOnConfirm = view.getFieldProperty(fieldname, "AutoNumberOnConfirm");

        // When afterCommit is set and neither property is present, perform stays false, which
        // changes nothing because there is nothing to run.
        boolean perform = !afterCommit;

        // Execute only after the commit (executed when the value
        // is actually changed)
        if ( afterCommit && (action != null || autoNumberOnConfirm != null) ){

            // 7: collection
            boolean isSelectField = document.getType(fieldname) != Value.COLLECTION &&  view.hasOptions(fieldname);

            Value autoCommit = view.getFieldProperty(fieldname, "AutoCommit");

            // Auto-Commit is default for Select fields
            if ( isSelectField) {
                perform = (autoCommit == null || autoCommit.booleanValue() );
            }
            else {
                perform = ( autoCommit != null && autoCommit.booleanValue() );
            }

        }

        //Action
        if ( perform && action != null ){
            try {
                view.getApplication().performViewAction(view,action.stringValue());
            } catch (Exception ex) {
                view.getApplication().log(ex);
                view.showError(Loc.error("APPLICATION_ERROR").append("<br>",ex),ex);
            }
        }

        //AutoNumber
        if ( perform && autoNumberOnConfirm != null ){
            try {
                // The property's string value is passed to document.autoNumber.
                document.autoNumber(autoNumberOnConfirm.stringValue());
            } catch (Exception ex) {
                view.getApplication().log(ex);
                view.showError(Loc.error("APPLICATION_ERROR").append("<br>",ex),ex);
            }
        }

    }

    /**
     * Immer bei Property OnConfirm/AutoNumberOnConfirm, bei Property
     * IsLink nur ausserhalb von GUI5
     * @param document
     * @param index
     * @return True if the confirm button is shown
     */
    public static boolean showConfirmButton( Document document, int index ){
        // OnConfirm or AutoNumberOnConfirm on the field shows the button in any GUI. IsLink,
        // default false, counts only outside gui5.
        return J.notNull(document.getProperty(index, "OnConfirm")) ||
                   J.notNull(document.getProperty(index, "AutoNumberOnConfirm")) ||
                   (!document.getApplication().gui5() && document.getProperty(index, "IsLink", new Value(false)).booleanValue());
    }

    /**
     * Shows the history of the current document.
     * <p>
     * If the document has a property <code>HistoryAction</code>, perform it.
     * Otherwise, default action is to show a {@link HistoryView}.
     * <p>
     * Uses the application bean {@link DirectoryService} to display usernames.
     * @param view Caller view
     * @param application
     */
    public static void showHistory( View view, Application application ){

        Document document = view.getDocument();
        Value action = document.getProperty("HistoryAction");

        // A non-null HistoryAction replaces the default history view; its failure is shown through
        // application.show.
        if ( action != null && !action.isNull() ){
            try {
                application.performViewAction(view, action.stringValue());
            } catch (Exception ex) {
                application.show(ex);
            }
        }
        else {

            // The DirectoryService component is handed to the HistoryView for displaying user
            // names.
            DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
            application.show( new HistoryView(application, view.getDocument(), directoryService) );

        }

    }

    /**
     * Dieser Befehl legt ein neues Dokument an und verwendet
     * die Daten dieses Dokumentes (bis auf die PrimaryKeys) fuer
     * das neue Dokument
     */
    public static void createDuplicate( View view, Application application ){

        Document document = view.getDocument();

        // Custom Duplicate action?
        Value action = document.getProperty("DuplicateAction");
        // A non-null DuplicateAction replaces the built-in copy entirely.
        if ( action != null && !action.isNull() ){

            try {
                application.performViewAction(view, action.stringValue());
            } catch (Exception ex) {
                application.show(ex);
            }

        }
        else {
            try {

                // The copy has its primary key cleared and is owned by the current user, not by
                // the owner of the source.
                Document newDocument = new Document(document,false,true);

                // Ggf. um Zugriffssteuerungsparameter ergaenzen
                newDocument.setPrimaryKey(null);
                application.getAccessManager().setOwner(newDocument, application.getUser());

                if ( application.gui5() ){

                    // Schluesselwerte fuer die Erzeugung der View leeren und danach wieder setzen
                    Map<Integer,Value> values = new HashMap<Integer,Value>();
                    // In gui5 the non-null key values are blanked while notifications are off, and
                    // the view is created from the blanked document. The values are then restored,
                    // marked unchanged and the document set untouched, and only after that are
                    // notifications turned back on.
                    newDocument.setNotifyOn(false);
                    for ( Integer index : newDocument.getKeyIndexes() ){
                        Value value = newDocument.getValue(index.intValue());
                        if ( !value.isNull() ){
                            // A copy of the value is kept, because the field itself is replaced
                            // with an empty value of the same type.
                            values.put(index, new Value(value));
                            newDocument.setValue(index.intValue(),new Value(value.getType()));
                        }
                    }

                    View newView = application.createDocumentView(newDocument);

                    for ( Integer index : values.keySet() ){
                        newDocument.setValue(index.intValue(), values.get(index));
                        newDocument.getValue(index.intValue()).setUnchanged();
                    }
                    newDocument.setUntouched();
                    newDocument.setNotifyOn(true);

                    Gui5Application.viewCreated(newView);

                    application.showView(newView);

                }
                else {

                    // Outside gui5 the copy is shown directly with its key values as copied.
                    application.showDocument(newDocument);

                }

            }
            catch( com.cyteto.v20.application.ApplicationException ex ){
                application.log(ex);
                view.showError(Loc.error("APPLICATION_ERROR").append("<br>",ex.getOriginalException()),ex);
            }

        }

    }

    public static void copy( View view, Application application ){

        // The clipboard is replaced, not extended: it ends up holding exactly one link to this
        // document, which is also passed with the info reply.
        application.getClipboard().clear();
        application.getClipboard().add(new Value(new DocumentLink(view.getDocument()))); // Link hinzufuegen
        application.setActionReply(new ActionReply(
                                                ReloadInfo.NoReload,
                                                Loc.phrase("$0 was copied",Loc.name("Document")).toString(application),
                                                Severity.Info,
                                                application.getClipboard()
        ));
    }

    /**
     * Shows the documents referring to the given document, either those of
     * the referrer property with the given name or, for "ALL", all referrers.
     */
    public static void referrer( String propertyName, Application application, Document document, MenuBar menubar ){
        // Starts empty, so an unknown property name yields an empty search result rather than an
        // error.
        CollectionDocument allReferrers = new CollectionDocument(application);

        if( propertyName.equals("ALL")){
            // ALL combines findAllReferrers with the result of each ReferenceFinder the ACL makes
            // visible. A finder named "ALL" is skipped, and duplicates are discarded while
            // merging.
            allReferrers = Referrers.findAllReferrers(document);

            // ALL filters based on ACL
            AccessControlList acl = application.getAcl();
            List<Referrers.ReferenceFinder> referenceFinders = Referrers.getReferenceFinders(document);
            for( Referrers.ReferenceFinder finder : referenceFinders ){
                if( acl.visible(finder.getAcl(),true) ){
                    String name = finder.getName();
                    if( !name.equals( propertyName )){
                        CollectionDocument referrers = findReferrersByName(name, application, document);
                        allReferrers.add(referrers, false, ValueList.DISCARD_DUPLICATE);
                    }
                }
            }

            // Captions of the entries are shown only when the combined result mixes more than one
            // document type.
            boolean showCaption = allReferrers.getDocumentTypes().size() > 1;
            allReferrers.setProperty("Entries", "ShowCaption", showCaption );
        }else{
            // A named referrer is used only when the document defines that property.
            if( J.notNull( document.getProperty( propertyName ))){
                allReferrers = findReferrersByName(propertyName, application, document);
            }
        }

        allReferrers.sort( application.getDescriptiveSorting() );
        View s = null;
        try{
            // The sorted collection becomes a standard search result. If building it fails, the
            // error is logged and nothing is shown.
            s = StandardSearchAction.standardSearchResult( application, allReferrers );
        }catch(com.cyteto.v20.application.ApplicationException ex ){
            application.log(ex);
        }
        if( s != null )
            application.show( s );
    }

    private static CollectionDocument findReferrersByName( String referrerName, Application application, Document document ){
        CollectionDocument referrers =  new CollectionDocument(application);
        // The property's value names either a relation or a query. A name containing "Relation"
        // selects the relation path.
        String value = document.getProperty( referrerName ).stringValue();

        if( referrerName.indexOf( "Relation" ) > -1 ){
            // ueber Relations
            RelationManager relationManager = RelationManager.getInstance();
            Relation relation = relationManager.get( value );

            if( relation == null )
                BSM.fatal( "Relation '"+ value + "' not found. Used in '"+document+"'" );
            else {

                Collection<DocumentLink> links = null;
                try {
                    // The relation is resolved against the document and each link is loaded. Links
                    // whose data is missing are logged and skipped.
                    links = relation.resolve( document );
                }catch( Exception ex ){
                    BSM.fatal(ex, "Error resolving relation "+relation.getTitle());
                }

                if( J.notEmpty( links )){
                    for( DocumentLink link:links ){
                        try{
                            referrers.addDocument( application.load( link ));
                        }catch(DataNotFoundException ex2 ){
                            application.log(ex2);
                        }
                    }
                }
            }
        }else{
            // The query is looked up for the client and run with the document as its context. A
            // missing query leaves the result empty.
            Query query = application.getQueryManager().getQuery( document.getApplication().getClientId(),value);
            if( query != null ){
                query.setContext( document );
                referrers = application.perform( query );
            }
        }
        return referrers;
    }

    /**
     * Returns the linked document created and shown, or null when an action ran or none was created.
     */
    public static Document createNew( Application application, View view, Document document, int index, String newAction ){

        Document created = null;

        // Ggf. Action-Button anwerfen, wenn Dokument bereits Action-Button hat
        if ( newAction != null && view != null ){
            try {
                application.performViewAction(view, newAction);
            }
            catch (Exception ex) {
                application.show(ex);
            }
        }
        else {

            //das aktuelle Dokument muss gespeichert werden, falls es
            //auf den Dokument-Inhalt zugreift!
            if( document != null && document.getChangeState().notPersistent() ){
                // A document that was never stored cannot create linked documents here; an error
                // dialog is shown and null returned.
                view.showDialog( new ViewDialog(ViewDialog.ERROR,application.getCaption("Error","Please save the document first"),null) );
            }else{
                try{
                    // The newly created document is shown and returned; if creating it fails, null
                    // is returned after the error is shown.
                    created = document.createNew(index);
                    application.show(created);
                }catch(ApplicationException ex ){
                    application.show(ex);
                }
            }
        }
        return created;
    }

    /**
     * Performs a deep recalculation of figures, following fields marked
     * with the "RecalculateFigures" property. If recalculateAll is set,
     * all figures are recalculated regardless of their age.
     */
    public static void recalculateFigures( Application application, Document document, boolean recalculateAll ){

        // When recalculateAll is false, the VIEW_DISPLAY age is used, the same one saveView uses
        // after saving. A fresh set tracks visited links for this run.
        FigureAgeDefinition age = recalculateAll ? new FigureAgeDefinition(0.0) : new FigureAgeDefinition(FigureAgeMode.VIEW_DISPLAY);

        recalculateFiguresDeep(document, age, new HashSet<Value>());

    }

    /**
     * Recalculates figures of documents linked in fields with property
     * <code>RecalculateFigures</code> (single {@link DocumentLink}s and collections).
     * <p>
     * They are recalculated before the current document is recalculated.
     */
    private static void recalculateFiguresDeep( Document document, FigureAgeDefinition age, Set<Value> calculated ){

        // Checked once per visited document, so a long recursive run can be stopped between
        // documents.
        ThreadUtils.checkForStopRequest();

        for ( DocumentField field : document.getFields() ){

            Value followRecalculate = field.getProperty("RecalculateFigures");
            if ( followRecalculate != null &&followRecalculate.booleanValue() ){

                Value value = document.getValue(field.getName());
                // 8: document link
                if ( value.getType()==Value.DOCUMENT_LINK ){

                    try {
                        // Links are recorded before loading, so cycles end and a document
                        // reachable along several paths is recalculated once.
                        if ( !calculated.contains(value) ){
                            calculated.add(value);
                            Document sub = document.getApplication().load(value.documentLinkValue());
                            recalculateFiguresDeep(sub, age, calculated);
                        }
                    } catch (DataNotFoundException ex) {
                        continue;
                    }

                }
                // 7: collection
                else if ( value.getType() == Value.COLLECTION ){

                    // Collection fields are deep recalculated as well
                    for ( Value link : value.collectionValue() ){
                        try {
                            if ( !calculated.contains(link) ){
                                calculated.add(link);
                                Document sub = document.getApplication().load(link.documentLinkValue());
                                recalculateFiguresDeep(sub, age, calculated);
                            }
                        } catch (DataNotFoundException ex) {
                            continue;
                        }
                    }

                }

            }
        }

        long time = System.currentTimeMillis();

        // The document itself is recalculated only after all its followed links. The duration is
        // logged at debug level INFO.
        document.recalculateFigures(age,true,true);
        if ( document.getApplication().debug() == Application.INFO ){
            document.getApplication().log("recalculate figures: "+document+" ("+(System.currentTimeMillis()-time)+" ms)");
        }
    }

    public static void showAdditionalInformation( Application application, View view ){
        Document document = view.getDocument();
        try {

            // Only a non-null result is opened; any failure is logged and shown as an application
            // error in the view.
            Document additionalInformation = document.getAdditionalInformation(true);
            if ( additionalInformation != null ){
                application.showDocument(additionalInformation);
            }

        }
        catch( com.cyteto.v20.application.ApplicationException ex ){

            application.log(ex);
            view.showError(
                            Loc.error("APPLICATION_ERROR").append("<br>",ex.getOriginalException()),
                            ex
                    );
        }
    }

    /**
     * Only constructs the event log view for the document; the instance is not kept here.
     */
    public static void eventLog( Document document ){
        new DocumentRelatedEventLogView( document );
    }

    /**
     * Only constructs the running-workflows view for the document; the instance is not kept here.
     */
    public static void runningBallots( Document document ){
        new DocumentRunningWorkflows( document );
    }

    public static void mail( Application application, Document document ){
        try {
            DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
            // Creates a draft mail whose recipient is derived from a link to the document through
            // the DirectoryService, then shows it.
            PersistentMail mail = PersistentMail.createNew(application,Mail.TYPE_MAIL,"DRAFTS");
            mail.addRecipient( new EntityBasedExternalRecipient( directoryService, application.getClientId(), new DocumentLink(document) ) );
            application.show( mail.getDocument() );
        } catch (BsmException ex) {
            application.show(ex);
        }
    }

    public static void createDocument( View view ) throws ApplicationException, AccessException {
        Application application = view.getApplication();

        Document document = view.getDocument();
        // The view's document supplies the type to create through its DocumentType field. An empty
        // or null type does nothing.
        String documentType = document.getValue("DocumentType").stringValue();

        if( documentType != null && documentType.length() > 0 ){
            // The user must be allowed to create the type; otherwise an AccessException is thrown
            // to the caller instead of being shown.
            if( !application.getUser().getCreatableDocuments(AccessManager.getInstance()).contains(documentType) ){
                throw new com.cyteto.v20.access.AccessException(Phrase.noAccessTo( Phrase.create(Loc.name(documentType))));
            }
            else{
                Document newDocument = application.createDocument(documentType);
                application.showDocument(newDocument);
            }
        }
    }

    /**
     * Checks the layout of the view the document belongs to and reloads the
     * view if the layout changed. The given oldLayoutId is compared to the
     * new layout id determined with the current document. If both are not equal,
     * the view gets reloaded.
     * <p>
     * The reloaded view contains the dialog, errors etc. of the view to be replaced
     *
     * @param oldLayoutId
     * @param view
     */
    public static void checkForLayoutChange( String oldLayoutId, View view ){

        // Relayout can be switched off through the system property bsm.gui.supportRelayout; it is
        // enabled by default.
        if ( supportRelayout() == false ){
            return;
        }

        boolean needRelayout = false;

        Application application = view.getApplication();
        Document document = view.getDocument();

        if ( document.getChangeState().notPersistent() ){
        }

        // A null oldLayoutId never triggers relayout. Otherwise the id is compared with the layout
        // the LayoutManager now picks for this client and document.
        if ( oldLayoutId != null ){
            LayoutManager layoutManager = LayoutManager.getInstance(application);
            String clientId = application.getClientId();
            com.cyteto.v20.gui.layouts.Layout layout = layoutManager.get(clientId, document);
            if ( J.equal(oldLayoutId, layout.getId()) == false ){
                needRelayout = true;
            }
        }

        if ( needRelayout ){

            // Copy view components
            LogView logView = view.getLogView();
            ViewDialog dialog = view.getDialog();
            DocumentValidity validity = view.getViewValidity();

            try {
                View newView = application.createDocumentView(document);
                if ( logView != null ){
                    newView.setLogView(logView);
                }
                if ( dialog != null ){
                    newView.showDialog(dialog);
                }
                if ( validity != null ){
                    newView.setViewValidity(validity);
                }
                application.replace(view, newView);
            } catch (ApplicationException ex) {
                application.show(ex);
            }

        }

    }

    /**
     * Lazily read from the system property on first use, with default "true". Later changes to the
     * property are not seen.
     */
    private static Boolean supportRelayout;

    private static boolean supportRelayout(){
        if ( supportRelayout == null ){
            supportRelayout = Value.toBoolean(
                    System.getProperty("bsm.gui.supportRelayout", "true")
            );
        }
        return supportRelayout;
    }

    /**
     * Cached in the same way from bsm.gui.considerConditionsForRelayout, also defaulting to
     * "true".
     */
    private static Boolean considerConditionsForRelayout;

    private static boolean considerConditionsForRelayout(){
        if ( considerConditionsForRelayout == null ){
            considerConditionsForRelayout = Value.toBoolean(
                    System.getProperty("bsm.gui.considerConditionsForRelayout", "true")
            );
        }
        return considerConditionsForRelayout;
    }

    public static void showAllStateChanges( View view , StateFlowManager stateFlowManager ){
        Document document = view.getDocument();
         Application application = view.getApplication();

         // State changes are offered only for a document in state Saved; new or modified documents
         // get a warning to save first.
         if ( document.getChangeState() != ChangeState.Saved ){
             view.showDialog( new com.cyteto.v20.gui.ViewDialog(
                             ViewDialog.WARNING,
                             view.getApplication().getCaption("System", "Please save the Document before performing Actions with it"),
                             null
             ));
         }
         else {
             application.show( new StateChangeDialog(stateFlowManager, document) );
         }
    }

    public static void afterToolbarAction(View view) {
        Application application = view.getApplication();
        Document document = view.getDocument();
        // A non-null AfterToolbarAction property is run after the toolbar action; failures are
        // logged and shown in the view.
        Value afterToolbarAction = document.getProperty("AfterToolbarAction");
        if ( afterToolbarAction != null ){
            try {
                application.performViewAction(view, afterToolbarAction.stringValue());
            } catch (Exception ex) {
                application.log(ex);
                view.showError(Loc.error("APPLICATION_ERROR").append("<br>",ex),ex);
            }
        }
        //Hide multiselectpane after ServletApplication action
        if ( application instanceof ServletApplication ){
            ((ServletApplication)application).getMultiSelectPane().hide();
        }
    }

    public static void performVelocityTemplate( String actionName, View view, Application application ){
        Document document = view.getDocument();
        // The template file is named by VelocityTemplate_<actionName>, merged against the document
        // and shown as HTML captioned with the action. Load or merge errors are only logged, not
        // shown to the user.
        Value templateName = document.getProperty("VelocityTemplate_" + actionName);
        if ( templateName != null ){
            VelocityComponent velocity = application.getComponentOfType(VelocityComponent.class);
            try {
                Template template = velocity.getTemplate(new FileTemplateAdapter(templateName.stringValue()));
                StringWriter sout = new StringWriter();
                Context context = new DocumentFormatingContext(document);
                template.merge(context, sout);
                application.showHtml(application.getCaption("Action", actionName), sout.toString());
            }
            catch (Exception ex) {
                application.log(ex,"Error loading velocity template: "+templateName);
            }
        }
        else {
            application.log("No velocity template property found: VelocityTemplate_"+actionName+" in document "+document);
        }
    }

}
