/*
 * Per-session application object for GUI level five that collects everything a browser request
 * should receive into a Reply, the current ajax transaction. Views live in a CommitBuffer and are
 * looked up there by Gui5Ref. Showing a view registers it in the buffer and writes its structure
 * JSON, actions and selections into the reply. startAjaxTransaction and endAjaxTransaction bracket
 * each request: start keeps a reply that is still pending, and end clears it. Static helpers such
 * as redisplay and updateEditable push per-field value, option and colour updates for views that
 * are already on screen. Several fixed views (home, overview, intro, start and others) are created
 * lazily and then reused.
 */
package com.cyteto.v20.gui.gui5;

import com.cyteto.bsm.api.document.DocumentType;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.J;
import com.cyteto.v20.access.Access;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.ValidationContext;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.flyer.FieldFlyerUtils;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.gui.ComponentTypes;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewEvent;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.cgi.list.ConditionalRowActions;
import com.cyteto.v20.gui.dialog.DisplayDuration;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.dock.Dock;
import com.cyteto.v20.gui.gui5.intro.IntroView;
import com.cyteto.v20.gui.gui5.json.JSONMaker;
import com.cyteto.v20.gui.gui5.protocol.Bubble;
import com.cyteto.v20.gui.gui5.protocol.Column;
import com.cyteto.v20.gui.gui5.protocol.Dialog;
import com.cyteto.v20.gui.gui5.protocol.Gui5ViewJson;
import com.cyteto.v20.gui.gui5.protocol.Options;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Structure;
import com.cyteto.v20.gui.gui5.protocol.Structures;
import com.cyteto.v20.gui.gui5.protocol.Values;
import com.cyteto.v20.gui.gui5.start.StartView;
import com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendar;
import com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendarBackend;
import com.cyteto.v20.gui.gui5.views.AssistantView;
import com.cyteto.v20.gui.gui5.views.ContextView;
import com.cyteto.v20.gui.gui5.views.GenericView;
import com.cyteto.v20.gui.gui5.views.GlobalDataView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5ValidationContext;
import com.cyteto.v20.gui.gui5.views.HomeView;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.gui5.views.OverviewView;
import com.cyteto.v20.gui.gui5.views.Refs;
import com.cyteto.v20.gui.gui5.views.SearchView;
import com.cyteto.v20.gui.gui5.views.SimpleDocumentView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.search.SearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class Gui5Application extends WebBasedApplication {
    
    /**
     * Created on the first getAssistant call and reused after that.
     */
    private AssistantView assistant;
    /**
     * Holds every registered view by ref; created in the constructor with this application as its
     * owner.
     */
    private CommitBuffer commitBuffer;
    /**
     * Keyed by instance id. A null entry is also cached when no calendar could be built, so
     * getTeamCalendar can tell that case from an id it has not seen yet.
     */
    private Map<String,TeamCalendar> teamCalendars = new HashMap<>();
    /**
     * The reply being filled for the current request. It is null between endAjaxTransaction and
     * the next startAjaxTransaction. Several methods read this field directly without a null
     * check.
     */
    private Reply gui5Transaction;
    private StartView startView;
    /**
     * Milliseconds of the last endAjaxTransaction; stays 0 until the first transaction ends.
     */
    private long lastRequest = 0;
    /**
     * Created lazily by getDock, which also registers it in the commit buffer.
     */
    private Dock dock;
    
    /**
     * The initial Reply is created here, so calls made before the first startAjaxTransaction still
     * have a transaction to write into. startAjaxTransaction keeps this reply because it only
     * replaces a null transaction.
     */
    public Gui5Application(HttpServletRequest httpRequest) {
        super(GuiLevel.FIVE, httpRequest);
        gui5Transaction = new Reply();
        commitBuffer = new CommitBuffer(this);
        detectBrowser(httpRequest);
        start();
    }

    /**
     * No single current document is tracked at this level, so callers get null.
     */
    @Override
    public Document getCurrentDocument() {
        return null;
    }

    /**
     * Open documents are not tracked as a list here; callers get null.
     */
    @Override
    public List<Document> getOpenDocuments() {
        return null;
    }

    /**
     * Builds a new list from the commit buffer's views, casting each one to View, so every
     * buffered view must also be a View.
     */
    @Override
    public List<View> getViews() {
        List<View> views = new ArrayList<>();
        for ( Gui5EnabledView view : commitBuffer.getViews()) {
            views.add((View)view);
        }
        return views;
    }

    /**
     * Deliberately empty; no navigator is shown at this GUI level.
     */
    @Override
    public void showNavigator(Document document) {
    }

    @Override
    public void showView(View view, boolean force) {
        showView(view, force, true);
    }

    /**
     * A list-style view whose document is a CollectionDocument goes to the overview instead of the
     * detail column. Any other view makes the detail column visible, gets a ref if it lacks one,
     * and is shown in the current transaction.
     */
    public void showView(View view, boolean force, boolean addToEnd) {
        if (view.getShowAsList()
            && view.getDocument() instanceof CollectionDocument) {
            showListDocument(gui5Transaction, (CollectionDocument)view.getDocument(), null);
        }
        else {
            GUI5.setColumnSizeMode(this, GUI5.getColumnSizeMode(this).ensureDetailVisible());
            Gui5Ref ref = view.getRef();
            // The ref falls back from the document link text, to the view name, to the class's
            // simple name. For example, a view with an empty link string and the name X gets ref
            // X. The ref is stored on the view, so later calls reuse it.
            if (J.isNull(ref)) {
                String refString = view.getDocument().createDocumentLink().toString();
                if (J.isNull(refString)) refString = view.getName();
                if (J.isNull(refString)) refString = view.getClass().getSimpleName();
                ref = new Gui5Ref(refString);
                view.setRef(ref);
            }
            try {
                show(view, gui5Transaction, addToEnd);
            } catch (Exception ex) {
                gui5Transaction.addProblem(new Problem(ex, this));
            }
        }
    }
    
    /**
     * Synchronized so it sees the same field that startAjaxTransaction and endAjaxTransaction
     * replace under the same lock.
     */
    private synchronized Reply getGui5Transaction() { return gui5Transaction; }
    
    public Reply getCurrentTransaction() { return getGui5Transaction(); }
    
    /**
     * The dock is put into the commit buffer once, when it is first created.
     */
    public Dock getDock() {
        if (dock == null) {
            dock = new Dock(this);
            getCommitBuffer().put(dock);
        }
        return dock;
    }
    
    public void show(Gui5EnabledView view) {
        super.show((View)view);
    }
    
    /**
     * The order matters. The timeline entry is recorded first, then the BeforeShow event fires and
     * currentRef is set. The view is then registered as a child of the global data view, its
     * structure, actions and selections are written, and it is put into the buffer last.
     */
    public void show(Gui5EnabledView view, Reply reply, boolean addToEnd) throws JSONException, ApplicationException {
        
        Gui5Ref ref = view.getRef();
        
        // Only views that opt into the timeline get an open action touched on the dock.
        if (view.showInTimeline()) {
            ActionString action = ActionString.open(ref);
            getDock().touch(action);
        }
        
        // With doNotShow, the event, the currentRef change and reply.show are skipped. The
        // structure, actions, selections and buffer registration below still happen.
        if (!view.doNotShow()) {
            try {
                // An exception from a BeforeShow listener is shown to the user and does not stop
                // the view from being displayed.
                view.getApplication().fireViewEvent(ViewEvent.BeforeShow, (View)view);
            } catch (Exception ex) {
                view.getApplication().show(ex);
            }
            setCurrentRef(ref);
            reply.show(view, addToEnd);
        }
        commitBuffer.addChild(GlobalDataView.REF, ref);
        Gui5ViewJson json = view.getGui5Json(false);
        // Views that supply no JSON of their own get a generic structure built from the View.
        if (json == null) json = GenericView.createGenericStructure((View)view);
        json.addToReply(reply);
        view.createActions(this, ref, reply);
        updateSelections(view);
        commitBuffer.put(view);
    }
    
    /**
     * The argument is used only on the first call. Later calls return the cached assistant
     * whatever application is passed.
     */
    public AssistantView getAssistant(Gui5Application application) {
        if (assistant == null) {
            assistant = new AssistantView(application);
        }
        return assistant;
    }

    /**
     * Finds the view registered under the document's ref. A document with no view in the buffer
     * yields null.
     */
    @Override
    public ValidationContext findValidationContext(Document document) {
        Gui5EnabledView view = commitBuffer.find(new Gui5Ref(document));
        if (view != null) return new Gui5ValidationContext(view);
        return null;
    }

    public CommitBuffer getCommitBuffer() {
        return commitBuffer;
    }
    
    /**
     * A reply that is still pending is kept, so the returned reply can differ from the argument.
     * Callers must use the return value.
     */
    public synchronized Reply startAjaxTransaction(Reply reply) {
        if (gui5Transaction == null) {
            gui5Transaction = reply;
        }
        return gui5Transaction;
    }
    
    /**
     * Records the end time and, when debug is above ERROR, logs the duration measured from the
     * reply's timestamp. For example, 90000 ms is logged as 90.0 s and 1.5 min. The transaction is
     * then cleared, so the next start adopts a new reply.
     */
    public synchronized void endAjaxTransaction() {
        
        lastRequest = System.currentTimeMillis();    
        
        if (debug > ERROR) {
            long ttime = lastRequest - gui5Transaction.getTimestamp();
            log(WARN, "Ajax transaction time: " + ttime + " ms = " + Value.round(ttime / 1000.0, 2) + " s = " + Value.round(ttime / 60000.0, 2) + " min (" + transaction.getName() + ")");
        }
        
        gui5Transaction = null;
    }
    
    public long getLastRequest() { return lastRequest; }
    
    /**
     * Sends a value entry that carries no value, only editability, background colour and an
     * optional request to reload options. Options are flagged only when both updateOptions and
     * editable are true. With updateOptions true and editable false, hasOptions stays unset.
     */
    private static void updateValue(Reply reply,  Gui5Ref ref, String fieldName, boolean updateOptions, boolean editable, String backgroundColor) {
        com.cyteto.v20.gui.gui5.protocol.Value jsonValue = new com.cyteto.v20.gui.gui5.protocol.Value();
        jsonValue.name = fieldName;
        jsonValue.editable = editable;
        jsonValue.backgroundColor = backgroundColor;
        if (updateOptions) {
            if (editable) {
                // only editable dropdowns can update options
                jsonValue.hasOptions = "update";
            }
        }        
        reply.getValues().addValue(ref, jsonValue);
    }
   
    /**
     * An empty filter shows the list as it is. Otherwise the entries are first filtered through a
     * SearchResult over a temporary collection with an empty title, and only the filtered entries
     * are shown under the given title.
     */
    public void showList(Reply reply, ValueList list, String filter, boolean searchDisplayedFieldsOnly, String title, String captionsCategory, List<String> displayedFields) {
        if (J.isEmpty(filter)) {
            showListDocument(reply, new com.cyteto.v20.document.CollectionDocument(this, title, list), null, captionsCategory, displayedFields);
        }
        else {
            SearchResult helper = new SearchResult(new CollectionDocument(this, "", list));
            helper.setCaptionsCategory(captionsCategory);
            helper.setDisplayedFields(displayedFields);
            helper.filter(filter, searchDisplayedFieldsOnly, this);
            ValueList filtered = helper.getFilteredEntries();
            showListDocument(reply, new CollectionDocument(this, title, filtered), null, captionsCategory, displayedFields);
        }
    }   
    
    public void showListDocument(Reply reply, CollectionDocument listDocument, Gui5Ref actionTarget) {
        showListDocument(reply, listDocument, actionTarget, null, null);
    }
    
    /**
     * Wraps the collection in a new SearchResult that carries the caption category and displayed
     * fields, then shows it with a null filter.
     */
    public void showListDocument(Reply reply, CollectionDocument listDocument, Gui5Ref actionTarget, String captionsCategory, List<String> displayedFields) {
        SearchResult searchResult = new SearchResult(listDocument);
        searchResult.setCaptionsCategory(captionsCategory);
        searchResult.setDisplayedFields(displayedFields);
        showSearchResult(reply, searchResult, null, actionTarget);
    }

    public void showListDocument(Reply reply, SearchResult searchResult, Gui5Ref actionTarget) {
        showSearchResult(reply, searchResult, null, actionTarget);
    }
    
    /**
     * Uses the filtered entries, or all entries when no filtered list exists. It trims them to the
     * bsm.gui5.max.search.result.entries property only when the search result allows trimming.
     */
    public void showSearchResult(Reply reply, SearchResult searchResult, String filter, Gui5Ref actionTarget) {
        
        searchResult.filter(filter, false, this);
        ValueList result = searchResult.getFilteredEntries();
        if (result == null) {
            result = searchResult.getEntries();
        }
        
        int size = result.size();
        // a negative maximum means no limit
        int max = Value.toInt(System.getProperty("bsm.gui5.max.search.result.entries", "-1"));
        // Example: max 100, 250 entries, trimming enabled. The first 100 entries are copied into a
        // new list, and size keeps the original 250 for the bubble below.
        if (searchResult.getTrim() && max >= 0 && size > max) {
            ValueList list = result;
            result = new ValueList();
            for (int i = 0; i < max; i++) result.add(list.get(i));
        }

        showOverview(reply, searchResult, result, actionTarget, System.currentTimeMillis());

        // The filter text goes back to the overview so the client shows it; a null filter is sent
        // as an empty string.
        com.cyteto.v20.gui.gui5.protocol.Value filterValue = new com.cyteto.v20.gui.gui5.protocol.Value();
        filterValue.name = "FilterValue";
        filterValue.value = filter != null ? filter : "";
        reply.getValues().addValue(OverviewView.REF, filterValue);        
        
        // Shown only when trimming removed entries. It reports shown against total (100 of 250 in
        // the example) and offers a ShowAll action on the overview.
        if (size != result.size()) {
            LocalizedString text = Loc.plural("Result");
            text.append(": ", Phrase.of(result.size(), size));
            text.append("<br><br>", Phrase.clickHere(Phrase.showAll(Loc.plural("Result"))).capital());
            bubble(Severity.Info, text, ActionString.action(OverviewView.REF, null, "ShowAll"));
        }
        
    }

    /**
     * Takes one of two paths depending on whether setSearchResult returns false. In the short
     * path, only the Entries value and the description are resent, using the grid columns stored
     * earlier. In the full path, the overview document, its structure and its grid columns are
     * rebuilt.
     */
    private void showOverview(Reply reply, SearchResult searchResult, ValueList result, Gui5Ref actionTarget, Long timestamp) {

        OverviewView overviewView = getOverviewView();

        CollectionDocument listDocument = new CollectionDocument(searchResult.getCollectionDocument());

        int index = listDocument.getIndex("Entries");
        Value collectionValue = new Value(result);

        Set<DocumentType> types = listDocument.getDocumentTypes();
        Value valueType = null;
        // The state id names the list kind. One document type whose datastore prints as A and type
        // as B gives gui_list_A_B. Documents with no type give gui_list_simple, and the value type
        // is taken from the first entry. Several types, or no types with zero documents, give
        // gui_list_mixed.
        String stateId = "gui_list_";
        if (types.size() == 1) {
            DocumentType type = types.iterator().next();
            stateId += type.getDatastore() + "_" + type.getType();
        } else if (listDocument.getDocumentCount() > 0 && types.size() == 0) {
            stateId += "simple";
            valueType = new Value(ValueType.forLegacy(listDocument.getCollection().get(0).getType()).toString());;
        } else {
            stateId += "mixed";
        }

        if (!overviewView.setSearchResult(searchResult)) {
            // These columns are the ones the full path stored through setGridColumns.
            List<String> gridColumns = overviewView.getGridColumns("Entries");
            setOverviewDescription(listDocument.stringValue("Description"), listDocument.getDocumentCount(), searchResult, reply);

            com.cyteto.v20.gui.gui5.protocol.Value jsonValue = JSONMaker.createJSON(this, // application
                    collectionValue, // value
                    null,// currentRow
                    "Entries", // name
                    index, // index
                    false, // show Missing
                    true, // check right
                    false, // showTime
                    false, // refreshSelections
                    false, // rich text
                    null, // Flyer client id
                    false, // showDelete
                    reply, // reply
                    OverviewView.REF, // ref
                    null, // conditional actions
                    actionTarget, // updateValue
                    Access.ALL_RIGHTS, // access
                    gridColumns, // grid columns
                    null, // grid data
                    valueType, null, overviewView, null);
            reply.getValues().addValue(OverviewView.REF, jsonValue);

            // Returning here skips the state id properties, the snapshot, the structure rebuild,
            // the timestamp and the switch to the overview column.
            return;
        }

        overviewView.setDocument(listDocument);
        overviewView.getDocument().setProperty("Entries", "StateId", stateId);
        if (searchResult.getCaptionsCategory() != null) {
            overviewView.getDocument().setProperty("Entries", "CaptionsCategory", searchResult.getCaptionsCategory());
        }
        // The overview list is forced read-only whatever the source collection allows.
        overviewView.getDocument().setProperty("Entries", FieldProperty.ForceReadOnlyList, true);
        // The snapshot is taken only after the new document and its Entries properties are in
        // place.
        commitBuffer.makeSnapshot(overviewView);

        // Row actions are derived from the collection's documents and passed to the Entries value
        // below.
        ConditionalRowActions conditionalRowActions = DocumentUtils.getConditionalRowActions(listDocument.getCollection(), this);
        try {

            // The structure comes from a level-four view built from the overview. Its grid under
            // the fixed ref Grid/Overview/Entries is made selectable. Its flattened column names
            // are stored on the overview for the short path to reuse.
            View gui4View = overviewView.createGui4View(this);
            gui4View.getGui5Json(true).addToReply(reply);

            List<String> gridColumns = null;
            Structures structures = reply.getStructures(false);
            if (structures != null) {
                Structure gridStructure = structures.get(new Gui5Ref("Grid/Overview/Entries"));
                if (gridStructure != null) {
                    gridStructure.selectable = true;
                    gridColumns = new ArrayList<>();
                    for (Column column : gridStructure.getColumnsFlat()) {
                        gridColumns.add(column.name);
                    }
                    overviewView.setGridColumns("Entries", gridColumns);
                }
            }

            com.cyteto.v20.gui.gui5.protocol.Value jsonValue = JSONMaker.createJSON(this, // application
                    collectionValue, // value
                    null,// currentRow
                    "Entries", // name
                    index, // index
                    false, // show Missing
                    true, // check right
                    false, // showTime
                    false, // refreshSelections
                    false, // rich text
                    null, // Flyer client id
                    false, // showDelete
                    reply, // reply
                    OverviewView.REF, // ref
                    conditionalRowActions, // conditional actions
                    actionTarget, // updateValue
                    Access.ALL_RIGHTS, // access
                    gridColumns, // grid columns
                    null, // grid data
                    valueType, null, overviewView, null);                

            // Only the full path stamps the Entries value with the time passed in by
            // showSearchResult.
            if (timestamp != null) jsonValue.timestamp = timestamp;
            
            reply.getValues().addValue(OverviewView.REF, jsonValue);

            setOverviewDescription(listDocument.stringValue("Description"), listDocument.getDocumentCount(), searchResult, reply);

        } catch (ApplicationException ex) {
            // A failure becomes a Problem on the overview ref; the column-size switch below still
            // happens.
            reply.addProblem(new Problem(ex, OverviewView.REF, this));
        }

        // show overview
        GUI5.setColumnSizeMode(this, GUI5.getColumnSizeMode(this).ensureOverviewVisible());

    }
    
    /**
     * Builds the overview title. A Menu_ prefix is stripped and the localized name of the rest is
     * appended to Query. Any other non-empty description replaces the title untranslated. A null
     * description keeps Query. This method reads the overviewView field directly, so
     * getOverviewView must have run first, as showOverview ensures.
     */
    private void setOverviewDescription(String description, int size, SearchResult searchResult, Reply reply) {
        
        LocalizedString displayName = Loc.name("Query");
        if (description != null) {
            if (description.startsWith("Menu_")) {
                description = J.after(description, "Menu_");
                displayName.append(Loc.name(2, description));
            }
            else if (J.notNull(description)) {
                displayName = Loc.untranslated(description);
            }
        }
        
        // -1 marks the absence of a filter, so the count shows only the total. With a filter
        // matching 12 of 250 entries, the suffix reads (12 / 250 followed by the plural caption).
        int filterSize = -1;
        if (searchResult.getFilter() != null) {
            filterSize = searchResult.getFilteredEntries().size();
        }

        String text = "(";
        if (filterSize != -1) {
            text += filterSize + " / ";
        }
        // The singular caption is used only for exactly one result; zero uses the plural.
        text += size + " " + getCaption("Document", size == 1 ? "Result" : "Results") + ")";
        displayName.append(text);
        int index = overviewView.getDocument().getIndex("Description");
        
        com.cyteto.v20.gui.gui5.protocol.Value jsonValue = JSONMaker.createJSON(this, // application
                new Value(displayName.toString(this)), // value
                displayName, // currentRow
                "Description", // name
                index, // index
                false, // show Missing
                true, // check right
                true, // showTime
                false, // refreshSelections
                false, // rich text
                null, // Flyer client id
                false, // showDelete
                reply, // reply
                OverviewView.REF, // ref
                null, // conditional actions
                null, // updateValue
                Access.ALL_RIGHTS, // access
                null, // grid columns
                null, // grid data
                null, null, overviewView, null);
        reply.getValues().addValue(OverviewView.REF, jsonValue);
        
    }
    
    @Override
    public void showDialog(View dialog) {
        showDialog(dialog, false);
    }
    
    /**
     * Only one dialog is kept per reply. Any previous dialog is removed from the commit buffer
     * before the new one is registered. The dialog's own structure goes into the dialog entry, and
     * its nested structures go into the reply's structures.
     */
    public void showDialog(Gui5EnabledView dialog, boolean asDetail) {

        Reply reply = getGui5Transaction();

        if (reply.dialog != null) {
            commitBuffer.remove(reply.dialog.ref);
        }

        Gui5Ref dialogRef = dialog.getRef();
        commitBuffer.put(dialog);

        Gui5ViewJson dialogJson = dialog.getGui5Json(false);
        if (dialogJson == null) dialogJson = GenericView.createGenericStructure((View)dialog);

        Dialog d = reply.getDialog();
        d.ref = dialog.getRef();
        d.structure = dialogJson.getStructures().getView(dialogRef, false);
        d.title = dialog.getCaption(true);
        // False is stored as null, so the flag is only set when true.
        d.asDetail = asDetail ? true : null;

        // Only SimpleDocumentView dialogs get the document mode and actions here.
        if (dialog instanceof SimpleDocumentView) {
            d.mode = "document";
            dialog.createActions(this, dialog.getRef(), reply);
        }
        
        // Structures other than the dialog's own are added under their own refs so nested views
        // can render.
        for (Gui5Ref ref : dialogJson.getStructures().keySet()) {
            if (!J.equal(ref, dialogRef)) {
                reply.getStructures(true).addView(ref, dialogJson.getStructures().getView(ref, false));
            }       
        }

        Values values = reply.getValues();
        // Sends one value per field of the dialog, with its grid columns and grid data, under the
        // dialog's ref.
        for (String name : dialog.getFieldNames()) {
            com.cyteto.v20.gui.gui5.protocol.Value valueJson = JSONMaker.createJSON(dialog, name, reply, dialogRef, dialog.getGridColumns(name), dialog.getGridData(name));
            values.addValue(dialogRef, valueJson);
        }
    }
    
    /**
     * Returns null when no TeamCalendarBackend component exists. That null is cached, so the
     * backend lookup runs once per instance id.
     */
    public TeamCalendar getTeamCalendar(String instanceId) {
        TeamCalendar teamCalendar = teamCalendars.get(instanceId);
        if (teamCalendar == null) {
            if (teamCalendars.containsKey(instanceId)) {
                return null;
            }
            TeamCalendarBackend backend = getComponentOfType(TeamCalendarBackend.class);
            if (backend != null) {
                teamCalendar = new TeamCalendar(this, backend, instanceId);
            }
            teamCalendars.put(instanceId, teamCalendar);
        }
        return teamCalendar;
    }

    /**
     * Sends fresh options for one field into the current transaction.
     */
    public void updateDropdown(Gui5EnabledView view, String field) {
        Options.sendOptions(this, view, view.getRef(), Collections.singletonList(field), gui5Transaction);
    }
    
    /**
     * A collection goes to the overview. A document that already has a view in the buffer reshows
     * that view. Anything else falls back to the superclass.
     */
    @Override
    public void showDocument(Document document, boolean easyOpen) throws ApplicationException {
        if (document instanceof CollectionDocument) {
            showListDocument(getCurrentTransaction(), (CollectionDocument)document, null);
        }
        else {
            CommitBufferEntry entry = commitBuffer.get(new Gui5Ref(document));
            if (entry != null) {
                showView((View)entry.getView());
            }
            else {
                super.showDocument(document, easyOpen);
            }
        }
    }
    
    /**
     * Gathers the view's field components. Any field missing from the document is added as a
     * STRING value so that later lookups by name succeed.
     */
    public static void updateEditable(Gui5EnabledView view) {
        List<String> fields = new ArrayList<>();
        Document document = view.getDocument();
        for (ViewComponent component : view.getAllComponents(false).values()) {
            // component type 3: field
            if (component.getType() == ComponentTypes.FIELD) {
                String fieldName = component.getName();
                if (!document.has(fieldName)) {
                    document.addValue(fieldName, Value.STRING);
                }
                fields.add(fieldName);
            }
        }
        updateEditable(view, fields);
    }

    /**
     * Sends editability, option reload and background colour for each listed field of the view.
     * The view must already have a ref, or a RuntimeException is thrown.
     */
    public static void updateEditable(Gui5EnabledView view, List<String> fields) {
        
        Gui5Application application = (Gui5Application)view.getApplication();
        Reply reply = application.getCurrentTransaction();
        Gui5Ref ref = view.getRef();
        if (ref == null) {
            throw new RuntimeException("No ref for view " + view.getClass().getSimpleName() + " " + view);
        }
        for (String fieldName : fields) {
            boolean editable = view.isFieldEnabled(fieldName);
            boolean hasOptions = view.hasOptions(fieldName);
            String backgroundColor = JSONMaker.getBackgroundColor(view.getDocument(), fieldName, application, null);
            updateValue(reply, ref, fieldName, hasOptions, editable, backgroundColor);
        }
    }

    /**
     * Set to true at the end of each redisplay; no method in this class resets it.
     */
    public boolean doRedisplay = false;
    
    /**
     * Changed only through setCurrentRef, which fires events on a real change; getCurrentView
     * resolves it through the commit buffer.
     */
    private Gui5Ref currentRef;
    private Gui5Ref pinnedRef;
    private HomeView homeView;
    private OverviewView overviewView;
    private IntroView introView;
    private GlobalDataView globalDataView;
    private ContextView contextView;
    
    /**
     * Refreshes a shown view in the current transaction. When updateStructure is true, the view is
     * closed in the reply, its cached JSON is dropped, and it is shown again. It then refreshes
     * rights and actions, adjusts field values, and sends per-field updates.
     */
    public static void redisplay(Gui5EnabledView view, boolean updateStructure) {
        
        Gui5Application application = (Gui5Application)view.getApplication();
        Reply reply = application.getCurrentTransaction();
        CommitBuffer buffer = application.getCommitBuffer();
        Gui5Ref ref = view.getRef();
        
        if (ref == null) {
            throw new RuntimeException("No ref for view " + view.getClass().getSimpleName() + " " + view);
        }

        if (updateStructure) {
            reply.close(ref);
            ((View)view).setGui5Json(null);
            application.show(view);
        }

        Document document = view.getDocument();
        // Rights are refreshed before the actions are recreated.
        document.rightsChanged();
        view.createActions(application, ref, reply);

        try {
            // A failure while setting flyer folder info is logged and does not stop the redisplay.
            FieldFlyerUtils.setFlyerFolderInfo(document);
        } catch (Exception ex) {
            application.log(ex);
        }
        
        List<String> fields = getRedisplayFields(view);
        List<String> updateOptions = new ArrayList<>();
        boolean allowOptionsUpdateInCollectionFields = Value.toBoolean(System.getProperty("bsm.gui5.allowOptionsUpdateInCollectionFields", "false"));
        
        for (String fieldName : fields) {
            // A missing field is added as STRING so that getIndex below finds it.
            if (!document.has(fieldName)) {
                document.addValue(fieldName, Value.STRING);
            }
            int index = document.getIndex(fieldName);
            // value type 7: collection
            boolean isCollectionField = document.getType(index) == Value.COLLECTION;
            if (view.hasOptions(fieldName)) {
                // Collection fields get an options reload only when
                // bsm.gui5.allowOptionsUpdateInCollectionFields is true.
                if (!isCollectionField || allowOptionsUpdateInCollectionFields) {
                    updateOptions.add(fieldName);
                }
                Value property = document.getProperty(fieldName, FieldProperty.MustBeInCollection);
                boolean mustBeInCollection = property == null ? false : property.booleanValue();
                property = document.getProperty(fieldName, "AutoFillCollection");
                boolean autoFillCollection = property == null ? false
                    : (property.booleanValue()
                    && isCollectionField
                    && !document.isPersistent(index));
                // Example: MustBeInCollection is set, the selection is B, and the available values
                // are A and C. If the document needs saving, the field is reset to an empty value
                // of the same type. If it does not need saving, B stays.
                if (mustBeInCollection || autoFillCollection) {
                    ValueList collection = new DocumentBasedField(document, fieldName).getAvailableValues(application);
                    if (mustBeInCollection) {
                        Value selectedValue = view.getFieldValue(fieldName);
                        if (!selectedValue.isNull()) {
                            if (!collection.contains(selectedValue)) {
                                if (document.getChangeState().needSave()) {
                                    view.setFieldValue(fieldName, new Value(selectedValue.getType()));
                                }
                            }
                        }
                    }
                    // Filling is done for non-persistent collection fields only. The value is
                    // marked unchanged and the old change state is restored, so the fill does not
                    // count as a user edit.
                    if (autoFillCollection) {
                        ChangeState state = document.getChangeState();
                        document.setValue(index, collection);
                        document.getValue(index).setUnchanged();
                        document.setChangeState(state);
                    }
                }
            }
            else if (document.getProperty(fieldName, "Figure") != null) {
                if (!document.isPersistent(index)) {
                    ChangeState oldState = document.getChangeState();
                    if (oldState.isPersistent()) {
                        document.setValue(index, document.getValueForView(index));
                        document.getValue(index).setUnchanged();
                        document.setChangeState(oldState);
                    }
                }
            }
            if (isCollectionField) {
                updateSelection(view, fieldName, reply);
                // For document-link collections, buffered new rows whose documents are still New
                // are rebuilt with createEditRowView from their ref, parsed as a NewDocumentLink.
                // Each rebuilt row replaces the old view in its buffer entry, and then every grid
                // column of each row is resent.
                if (document.getDefaultType(index) == Value.DOCUMENT_LINK) {
                    Collection<Gui5EnabledView> newRows = buffer.getNewRows(ref, fieldName);
                    for (Gui5EnabledView newRow : newRows) {
                        Gui5Ref rowRef = newRow.getRef();
                        if (newRow.getDocument().getChangeState() == ChangeState.New) {
                            try {
                                NewDocumentLink link = NewDocumentLink.parse(rowRef.toString());
                                newRow = view.createEditRowView(link, true);
                                buffer.get(rowRef).changeView(newRow);
                            } catch (MalformedDocumentLinkException ex) {
                                // A malformed row ref is only logged; that row keeps its old view
                                // and still gets its column updates.
                                application.log(ex);
                            }
                        }
                        List<String> columns = view.getGridColumns(fieldName);
                        if (columns != null) {
                            for (String column : columns) {
                                String backgroundColor = JSONMaker.getBackgroundColor(newRow.getDocument(), column, application, null);
                                updateValue(reply, rowRef, column, newRow.hasOptions(column), newRow.isFieldEnabled(column), backgroundColor);
                            }
                        }
                    }                    
                }                
            }
        }

        // This loop runs after all values have been adjusted, so editability and colours reflect
        // those changes. Options are flagged only for fields chosen above.
        for (String fieldName : fields) {   
            String backgroundColor = JSONMaker.getBackgroundColor(view.getDocument(), fieldName, application, null);
            updateValue(reply, ref, fieldName, updateOptions.contains(fieldName), view.isFieldEnabled(fieldName), backgroundColor);
        }
        
        // Walks up to the nearest IntroView ancestor, if any, and invalidates it for this view.
        Gui5EnabledView parent = view.getParentView();
        while (parent != null && !(parent instanceof IntroView)) {
            parent = parent.getParentView();
        }
        if (parent != null) {
            ((IntroView)parent).invalidate(view);
        }
        application.doRedisplay = true;
    }

    /**
     * Visible field components are used. A view without components falls back to every name in its
     * document.
     */
    private static List<String> getRedisplayFields(Gui5EnabledView view) {
        List<String> fields = new ArrayList<>();
        Collection<ViewComponent> components = view.getAllComponents(false).values();
        if (J.notEmpty(components)) {
            for (ViewComponent component : components) {
                if (component.getType() == ComponentTypes.FIELD) {
                    if (view.isFieldVisible(component.getName())) {
                        fields.add(component.getName());
                     }
                }
            }
        }
        else {
            for (String field : view.getDocument().names()) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Nothing is sent when the view has no selection for the field.
     */
    private static void updateSelection(Gui5EnabledView view, String name, Reply reply) {
        ValueList selected = view.getSelected(name);
        if (selected != null) {
            com.cyteto.v20.gui.gui5.protocol.Value json = new com.cyteto.v20.gui.gui5.protocol.Value();
            json.name = name;
            json.value = JSONMaker.value2json(new Value(selected));
            reply.getSelections().addValue(view.getRef(), json);
        }
    }

    /**
     * Writes into the gui5Transaction field directly, so a transaction must be open.
     */
    public void updateSelection(Gui5EnabledView view, String name) {
        updateSelection(view, name, gui5Transaction);
    }
    
    public void updateSelections(Gui5EnabledView view) {
        for (String field : view.getFieldNames()) {
            updateSelection(view, field, gui5Transaction);
        }
    }
    
    public static void viewCreated(View view) {
        OpenViews.beforeViewCreation(view);
        OpenViews.afterViewCreation(view, null);
    }

    /**
     * Creates the view if it is not registered yet, then shows it through the superclass.
     */
    public void showRef(Gui5Ref ref) throws DataNotFoundException, AccessException, MalformedDocumentLinkException, UnknownRefException, ApplicationException {
        show(getView(ref, true));
    }
    
    public Gui5EnabledView getView(Gui5Ref ref, boolean create) throws DataNotFoundException, AccessException, MalformedDocumentLinkException, UnknownRefException, ApplicationException {
        return getView(ref, create, null, false);
    }
    
    /**
     * A ref starting with ^ but not ^.| carries a client id between the caret and the first bar,
     * as in ^abc|... with client abc. A client other than this one is logged and returns null.
     */
    public Gui5EnabledView getView(Gui5Ref ref, boolean create, Gui5EnabledView parentView, boolean makeSnapshotIfCreated) throws DataNotFoundException, AccessException, MalformedDocumentLinkException, UnknownRefException, ApplicationException {

        Gui5EnabledView view = null;

        String refText = ref.toString();
        if (refText.startsWith("^")) {
            if (!refText.startsWith("^.|")) {
                refText = refText.substring(1);
                String clientId = J.beforeFirst(refText, "|");
                if (!J.equal(clientId, this.getClientId())) {
                    BsmLogger.logger.fatal("Document links to documents of other clients are not yet supported: " + refText);
                    return null;
                }                
            }
        }
        
        CommitBufferEntry entry = commitBuffer.get(ref);
        view = entry == null ? null : entry.getView();
        if (view == null) {
            if (create) {
                // For a ref with an instance, the view registered for the same entity creates the
                // new instance first. Refs.createView is the fallback.
                if (ref.hasInstance()) {
                    CommitBufferEntry creatorEntry = commitBuffer.findForEntity(ref);
                    if (creatorEntry != null) {
                        Gui5EnabledView creatorView = creatorEntry.getView();
                        if (creatorView != null) {
                            view = creatorView.createNewInstance(ref);
                        }
                    }
                }
                if (view == null) {
                    view = Refs.createView(this, ref);
                }
                if (parentView != null) {
                    view.setParentView(parentView);
                }
                entry = commitBuffer.put(view);
                // The snapshot is taken only for views created in this call.
                if (makeSnapshotIfCreated) {
                    entry.makeSnapshot();
                }
            }
        }
        // The parent link is recorded even when the view already existed or was not created.
        if (parentView != null) {
            commitBuffer.addChild(parentView.getRef(), ref);
        }
        return view;
    }
    
    @Override
    public boolean close(View view) {
        return close(view, false);
    }
    
    @Override
    public boolean close(View view, boolean force) {
        // Closing goes through Gui5Servlet with false as its third argument, and this always
        // reports success.
        close(view.getRef(), force);
        return true;
    }
    
    @Override
    public void close(Gui5Ref ref) {
        close(ref, false);
    }
    
    public void close(Gui5Ref ref, boolean force) {
        Gui5Servlet.close(this, ref, false, force);
    }

    /**
     * Also what getCurrentView returns when there is no current view.
     */
    public StartView getStartView() {
        if (startView == null) {
            startView = new StartView(this);
        }
        return startView;
    }
    
    /**
     * Fields without options are skipped, so no update is sent for them.
     */
    public void reloadDropdowns(Gui5EnabledView view, String fieldName) {

        Gui5Ref ref = view.getRef();
        
        if (view.hasOptions(fieldName)) {
            String backgroundColor = JSONMaker.getBackgroundColor(view.getDocument(), fieldName, view.getApplication(), null);
            updateValue(gui5Transaction,  ref, fieldName, true, view.isFieldEnabled(fieldName), backgroundColor);
        }
    }
    
    /**
     * Matches by assignability, so asking for a class also returns buffered views of its
     * subclasses.
     */
    @Override
    public Collection<View> getViewsImplementing(Class<? extends View> viewClass) {
        List<View> views = new ArrayList<>();
        for (Object view : commitBuffer.getViews()) {
            Class<?> currentClass = view.getClass();
            if (viewClass.isAssignableFrom(currentClass)) {
                views.add((View)view);
            }
        }
        return views;
    }

    public Gui5Ref getCurrentRef() {
        return currentRef;
    }

    /**
     * Side effects happen only when an existing ref changes to a different one; the first
     * assignment and an unchanged ref are silent. On a change, the new current view's caption is
     * updated, flyer info is refreshed for the old ref, and AfterShow fires. Listener errors are
     * shown to the user.
     */
    public void setCurrentRef(Gui5Ref currentRef) {
        Gui5Ref oldRef = this.currentRef;
        boolean change = oldRef != null && !oldRef.equals(currentRef);
        this.currentRef = currentRef;
        if (change) {
            View view = getCurrentView();
            Refs.updateCaption(view);
            FlyerUtils.updateFlyerInfo(oldRef, this);
            try {
                fireViewEvent(ViewEvent.AfterShow, view);
            } catch (Exception ex) {
                show(ex);
            }
        }
    }

    public Gui5Ref getPinnedRef() {
        return pinnedRef;
    }

    public void setPinnedRef(Gui5Ref pinnedRef) {
        this.pinnedRef = pinnedRef;
    }    
    
    /**
     * Falls back to the start view when no ref is set or the ref is no longer in the buffer.
     */
    @Override
    public View getCurrentView() {
        View currentView = null;
        if (currentRef != null) {
            CommitBufferEntry entry = commitBuffer.get(currentRef);
            if (entry != null) {
                currentView = (View)entry.getView();
            }
        }
        return currentView == null ? getStartView() : currentView;
    }

    @Override
    public void bubble(Severity severity, String message) {
        getGui5Transaction().getBubbles().add(new Message(severity, message, DisplayDuration.LONG), this);
    }
    
    @Override
    public void bubble(Severity severity, LocalizeableObject message) {
        getGui5Transaction().getBubbles().add(new Message(severity, message, DisplayDuration.LONG), this);
    }
    
    public void bubble(Severity severity, String icon, LocalizeableObject message) {
        getGui5Transaction().getBubbles().add(new Bubble(new Message(severity, message, DisplayDuration.LONG), this, icon));
    }
    
    /**
     * Used for bubbles that carry a click action, such as ShowAll after a trimmed search result.
     */
    public void bubble(Severity severity, LocalizeableObject message, ActionString action) {
        getGui5Transaction().getBubbles().add(new Bubble(severity, message, this, action));
    }

    /**
     * The reply goes to the base transaction as well. Its message is mirrored as a bubble, and
     * each clipboard value is added as a string to the gui5 reply.
     */
    @Override
    public void setActionReply(ActionReply actionReply) {
        currentTransaction().setActionReply(actionReply);
        if (actionReply.getMessage() != null) {
            Message message = new Message(actionReply);
            getGui5Transaction().getBubbles().add(message, this);
        }
        if (actionReply.getClipboard() != null) {
            for (Value value : actionReply.getClipboard()) {
                getGui5Transaction().getClipboard().add(value.toString());
            }
        }
    }

    public HomeView getHomeView() { 
        if (homeView == null) {
            homeView = new HomeView(this);
        }
        return homeView; 
    }
    
    /**
     * Starts with an empty collection document for this application; showOverview replaces it.
     */
    public OverviewView getOverviewView() {
        if (overviewView == null) {
            overviewView = new OverviewView(new CollectionDocument(this));
        }
        return overviewView;
    }
    
    public IntroView getIntroView() {
        if (introView == null) {
            introView = new IntroView(this);
        }
        return introView;
    }
    
    public GlobalDataView getGlobalDataView() {
        if (globalDataView == null) {
            globalDataView = new GlobalDataView(this);
        }
        return globalDataView;
    }
    
    /**
     * The context view's root document gets the type _navRoot.
     */
    public ContextView getContextView() {
        if (contextView == null) {
            com.cyteto.v20.document.Document document = new com.cyteto.v20.document.Document(this);
            document.setType("_navRoot");
            contextView = new ContextView(this, document);
        }
        return contextView; 
    }

    private boolean autoStartsShown;

    /**
     * Runs at most once per application. The flag is set before any action runs, so a failing
     * action or a nested call cannot trigger a second run. Each action's Throwable is logged and
     * the loop continues.
     */
    public void showAutoStarts() {
        if (!autoStartsShown) {
            autoStartsShown = true;
            Iterator<com.cyteto.v20.action.Action> i = getAutoStartActions().iterator();
            while (i.hasNext()) {
                try {
                    com.cyteto.v20.action.Action action = i.next();
                    action.perform(this);
                } catch (Throwable ex) {
                    log(ex, "Error on auto start action");
                }
            }
        }
    }
  
    /**
     * Refreshes the Find view only if it is already registered, since getView is called without
     * creating it. It then requests an options reload for DocumentType. The listed exceptions are
     * ignored, so switching the datastore still succeeds.
     */
    @Override
    public void setCurrentDatastore(Datastore datastore) {
        super.setCurrentDatastore(datastore);
        try {
            Gui5Ref ref = new Gui5Ref("Find");
            Gui5EnabledView view = getView(ref, false);
            if (view instanceof SearchView) {
                ((SearchView)view).updateDocumentTypes();
                updateValue(getCurrentTransaction(), ref, "DocumentType", true, true, null);
            }
        }
        catch (DataNotFoundException | MalformedDocumentLinkException | ApplicationException | AccessException | UnknownRefException ex) {

        }

    }
    
    /**
     * The old view is closed first; the new one is then shown with addToEnd false.
     */
    @Override
    public void replace(View view, View newView) {
        close(view);
        showView(newView, false, false);
    }
    
}
