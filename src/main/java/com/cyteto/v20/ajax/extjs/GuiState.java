/*
 * Keeps Ext JS widget state strings per id for one user, in a memory-sensitive cache backed by
 * user preferences named "gui." plus the id. handleState reads or writes one state per request.
 * Ids starting with persist_ are also queued in persistentStates, and saveAll writes them to
 * preferences once more than maxChanges ids are queued or saveInterval has passed. The
 * persist_list-sorted- variant of an id shares its stored state with the plain list id, and its
 * sort part is kept in memory.
 */
package com.cyteto.v20.ajax.extjs;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.userpref.UserPreferences;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GuiState {

    private static final String USERPREF_PREFIX = "gui.";
    private Application application;
    private UserPreferences userPreferences;
    /**
     * View name to tab index; a view never set reads as tab 0.
     */
    private Map<String, Integer> selectedTab = new HashMap<String, Integer>();
    /**
     * Keyed by the full sorted id. Holds the tail of a state, from its ,"sort": marker through the
     * closing brace, as split off by excludeSorting.
     */
    private Map<String, String> sortedSearchResults = new HashMap<String, String>();
    /**
     * Read-through cache of state per id; session_ states live only here.
     */
    private MemorySensitiveCache<String, String> guiStates = new MemorySensitiveCache<String, String>();
    // id, extJsConfig
    private Map<String, String> persistentStates = new HashMap<String, String>();

    /**
     * More queued ids than this trigger saveAll; the default is 3.
     */
    private int maxChanges;
    private long saveInterval;
    /**
     * Set at construction, so a time-based save can first happen one saveInterval after creation.
     */
    private long lastSave = System.currentTimeMillis();

    public GuiState(Application application, UserPreferences userPreferences) {

        this.application = application;
        this.userPreferences = userPreferences;

        // default tolerance is n changes or n seconds
        maxChanges = Value.toInt(System.getProperty("bsm.guiState.save.more_than_n_changes", "3"));
        // in ms
        saveInterval = Value.toLong(System.getProperty("bsm.guiState.save.after_n_seconds", "10")) * 1000;

        // Runs last, after maxChanges and saveInterval are set, because it ends in saveAll.
        copyOld();
    }

    /**
     * Drops cached and queued states, then removes every preference of the current user whose name
     * starts with "gui.". The query runs with access control turned off. selectedTab and
     * sortedSearchResults are kept.
     */
    public void clear() {
        guiStates.clear();

        persistentStates.clear();

        Query query = new Query();
        query.setDatastore("UserPref");
        query.setDocumentType("UserPref");
        query.setAccessControl(false);
        query.add(new QueryExpression("UserId", Value.EQUAL, new Value(application.getUserId())));
        query.add(new QueryExpression("Name", Value.STARTS_WITH, new Value(USERPREF_PREFIX)));
        CollectionDocument userPrefs = application.perform(query);

        for (Document userPref : userPrefs) {
            userPreferences.remove(userPref.stringValue("Name"));
        }
    }

    public void setSelectedTab(String view, int tab) {
        selectedTab.put(view, tab);
    }

    public int getSelectedTab(String view) {
        Integer tab = selectedTab.get(view);
        return tab == null ? 0 : tab.intValue();
    }

    /**
     * A request without an st parameter reads the state for stid and answers with JSON; one with
     * st stores it. An id with neither the persist_ nor the session_ prefix gets no reply body.
     */
    public void handleState(HttpServletRequest req, HttpServletResponse res) throws IOException {

        String id = req.getParameter("stid");
        if (!(id.startsWith("persist_") || id.startsWith("session_"))) {
            return;
        }

        String state = req.getParameter("st");

        application.startTransaction("Handle_Gui_State id:" + id + " state:" + state);
        try {

            if (state == null) {

                // get state
                JSONObject jObject = new JSONObject();
                String values = getState(id);
                // A state that parses as a JSON object is sent nested, otherwise as a plain
                // string. A missing state yields {}.
                if (values != null) {
                    try {
                        jObject.put(id, new JSONObject(values));
                    } catch (JSONException ex) {
                        try {
                            jObject.put(id, values);
                        } catch (JSONException e) {
                        }
                    }
                }

                PrintWriter out = res.getWriter();
                out.println(jObject.toString());
                out.close();
            }

            else {

                // save state
                setState(id, state);
            }

            // Counts distinct queued ids, not calls, so rewriting one id keeps the size at 1. With
            // the default of 3, a fourth distinct id triggers a save.
            if (persistentStates.size() > 0) {
                if (persistentStates.size() > maxChanges || System.currentTimeMillis() - lastSave > saveInterval) {
                    saveAll();
                }
            }

        } finally {
            application.endTransaction();
        }
    }

    private String getState(String id) {

        String sortedId = null;
        // Example: persist_list-sorted-orders is looked up as persist_list-orders, so both views
        // share one stored state.
        if (id.startsWith("persist_list-sorted-")) {
            sortedId = new String(id);
            id = id.replace("sorted-", "");
        }

        String state = guiStates.get(id);

        // Only persistent ids fall back to preferences. A hit is cached, so later reads skip the
        // lookup.
        if (state == null && id.startsWith("persist_")) {
            Value value = userPreferences.get(USERPREF_PREFIX + id);
            if (value != null) {
                state = value.stringValue();
                guiStates.put(id, state);
            }
        }

        // Strips the sort part before returning and remembers it under the sorted id.
        if (state != null && sortedId != null) {
            state = excludeSorting(sortedId, state);
        }

        return state;
    }

    private synchronized void setState(String id, String state) {

        String sortedId = null;
        if (id.startsWith("persist_list-sorted-")) {
            sortedId = new String(id);
            id = id.replace("sorted-", "");
        }

        // Re-attaches the remembered sort part before storing, unless the incoming state already
        // has one.
        if (state != null && sortedId != null) {
            state = includeSorting(sortedId, state);
        }

        guiStates.put(id, state);

        if (id.startsWith("persist_")) {
            persistentStates.put(id, state);
        }
    }

    /**
     * Writes each queued state to its "gui." preference, then empties the queue and restarts the
     * save timer.
     */
    public synchronized void saveAll() {
        Iterator iterator = persistentStates.keySet().iterator();
        while (iterator.hasNext()) {
            String id = (String) iterator.next();
            String state = persistentStates.get(id);
            userPreferences.set(USERPREF_PREFIX + id, new Value(state));
        }

        persistentStates.clear();

        lastSave = System.currentTimeMillis();
    }

    private String excludeSorting(String id, String state) {
        int index = state.indexOf(",\"sort\":");
        if (index != -1) {
            // Example: {"w":5,"sort":{"f":"a"}} stores ,"sort":{"f":"a"}} for the id and returns
            // {"w":5}. The sort entry must be the object's last member.
            String sorting = state.substring(index);
            sortedSearchResults.put(id, sorting);

            // remove sorting
            state = state.substring(0, index) + "}";
        }

        return state;
    }

    private String includeSorting(String id, String state) {
        boolean sorted = state.indexOf(",\"sort\":") != -1;
        String sorting = sortedSearchResults.get(id);

        // Example: {"w":6} with the remembered ,"sort":{"f":"a"}} becomes
        // {"w":6,"sort":{"f":"a"}}. The state's last character is taken to be its closing brace.
        if (!sorted && sorting != null) {
            state = state.substring(0, state.length() - 1) + sorting;
        }

        return state;
    }

    /**
     * Moves an older single preference into per-id preferences through setState and saveAll. That
     * preference holds a JSON object mapping id to state, and only persist_ keys are queued and
     * saved.
     */
    private void copyOld() {

        // copy from old place
        Value pref = userPreferences.get("bsm.gui.extjs.guiState");
        if (pref != null) {
            try {
                JSONObject jObject = new JSONObject(pref.stringValue());
                Iterator iterator = jObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    setState(key, jObject.getString(key));
                }

                saveAll();
            } catch (JSONException ex) {
                application.logFatal("Error parsing saved gui state from json");
            }

            // Runs even after a parse error, so the old preference is removed either way and
            // migration is tried only once.
            userPreferences.remove("bsm.gui.extjs.guiState");
        }
    }

}
