/*
 * Keeps an in-memory registry of the active planned actions and decides whether each one is due to
 * run. loadActions queries the datastore for active TimedAction documents and turns each into a
 * PlannedAction through DocumentBasedPlannedAction.loadFrom. Event actions go into sets keyed by
 * event name, and all other actions go into the non-event map. Transient actions added since the
 * previous load are merged in and then dropped. addTransientAction also queues a one-shot forced
 * run, which isDue consumes. getNonEventActions and getActionsForEvent return the live
 * collections, not copies.
 */
package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.timedaction.ApplicationEvent;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.timedaction.TimedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimedActionPlugins;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TimedActionData implements ServerComponent, Reloadable {

    // ---------------- Timed Action States ----------------
    public static final byte NOT_DUE = 0;
    public static final byte DUE = 1;
    public static final byte OVERDUE = 2;
    public static final byte FORCE_DUE = 3;

    // ---------------- Timed Actions ----------------

    // Non-Event Timed Actions
    private Map<PlannedAction,Document> nonEventActions = new HashMap<PlannedAction,Document>();

    // Transient Timed Actions
    private Map<PlannedAction,Document> transientActions = new HashMap<PlannedAction,Document>();

    // Event Timed Actions
    private Map<String,Collection<PlannedAction>> actionsForEvents = new HashMap<String,Collection<PlannedAction>>();

    // ---------------- Plugins ----------------

    private TimedActionPlugins plugins;

    // ---------------- Misc ----------------

    private Set<PlannedAction> dueActions = new HashSet<PlannedAction>();

    /**
     * Created on first use by getApplication through the factory passed to the constructor, with
     * the argument "0", and reused for every later query.
     */
    private Application application;
    private ApplicationFactory applicationFactory;

    public TimedActionData(ApplicationFactory applicationAdapter) {
        this.applicationFactory = applicationAdapter;
    }

    @Override
    public void reload() {

    }

    /**
     * An event with no registered actions yields an immutable empty list instead of null, so
     * callers can iterate without a check; iteration order within an event is that of a HashSet.
     */
    public synchronized Collection<PlannedAction> getActionsForEvent(ApplicationEvent event) {
        Collection<PlannedAction> events = actionsForEvents.get(event.getEvent());
        if(events == null) {
            return Collections.emptyList();
        }
        return events;
    }

    public synchronized void loadActions() {
        Query q = new Query();                                      // Datastore Query
        SQLDatastore.earlyLoad(q, "Event");
        // The query spans all clients and switches off access control, so every active TimedAction
        // is loaded regardless of client.
        q.setClientAccess(AllClients.ALL_CLIENTS );
        q.setDocumentType("TimedAction");                           // Only for TimedActions
        q.setAccessControl(false);
        q.add(Query.exp( "Active", "=", new Value( true ) ));       // Only active TimedActions
        CollectionDocument documents
            = getApplication().perform(q, "Default");
        // Both maps are rebuilt from scratch, so deactivated or deleted actions drop out.
        // Transient actions survive exactly one reload: they are copied into nonEventActions below
        // and then cleared, so the following load no longer contains them.
        nonEventActions.clear();
        actionsForEvents.clear();
        for (int i = 0; i < documents.getDocumentCount(); i++) {
            PlannedAction action
                = DocumentBasedPlannedAction.loadFrom(
                    documents.getDocument(i) );
            // Event actions are grouped by event name in sets, so a duplicate action object is kept
            // once; every other action is stored without a source document.
            if(action instanceof ApplicationEventDocument) {
                String eventName = ((ApplicationEventDocument) action).getEvent();
                Collection<PlannedAction> actionsForEvent = actionsForEvents.get(eventName);
                if(actionsForEvent == null) {
                    actionsForEvent = new HashSet<PlannedAction>();
                    actionsForEvents.put(eventName, actionsForEvent);
                }
                actionsForEvent.add(action);
            } else {
                // Loaded actions carry no source document, while merged transient actions keep the
                // one given to addTransientAction.
                nonEventActions.put(action, null);
            }
        }
        for(Map.Entry<PlannedAction,Document> entry
                : transientActions.entrySet()) {
            nonEventActions.put(entry.getKey(), entry.getValue());
        }
        transientActions.clear();
    }

    public synchronized Map<PlannedAction,Document> getNonEventActions() {
        return nonEventActions;
    }

    /**
     * The action is forced due on the next isDue call at once, but it shows up in
     * getNonEventActions only after the next loadActions.
     */
    public synchronized void addTransientAction(PlannedAction action,
            Document source) {
        transientActions.put(action, source);
        dueActions.add(action);
    }

    public void setPlugins(TimedActionPlugins plugins) {
        this.plugins = plugins;
    }

    public TimedActionPlugins getPlugins() {
        return plugins;
    }

    /**
     * Delegates to the plugins, so setPlugins must have been called before this.
     */
    public synchronized MailRecipient[] getRecipients(Application application,
            PlannedAction action, Document source, boolean internalMail, boolean externalMail) {
        return getPlugins().getRecipients(application, action, source, internalMail, externalMail);
    }

    /**
     * Checks if a timed action is due.
     *
     * @param action
     *            The timed action to be checked
     * @return the timed action state
     */
    public synchronized byte isDue(PlannedAction action) {
        // Removing the mark makes the forced run one-shot: a second call falls through to the
        // normal schedule check.
        if (dueActions.contains(action)) {
            dueActions.remove(action);
            return FORCE_DUE;
        }
        Date now = new Date();
        if (action instanceof TimedAction) {
            TimedAction timedAction = (TimedAction) action;
            Date scheduled = timedAction.getNextOccurrence();
            if (scheduled == null) {
                scheduled = timedAction.getFirstOccurrence();
            }
            if (scheduled.after(now)) {
                return NOT_DUE;
            }
            // With scheduled at 10:00 and discardAfter 30, a check at 10:20 gives DUE and one at
            // 10:31 gives OVERDUE. At exactly 10:30 the discard time is not before now, so it is
            // still DUE.
            int minutesDiscard = timedAction.getDiscardAfter();
            DateTime discardAt = new DateTime(scheduled);
            discardAt.add(Calendar.MINUTE, minutesDiscard);
            if (discardAt.getTime().before(now)) {
                return OVERDUE;
            } else {
                return DUE;
            }
        }

        // An action that has no schedule is due on every check.
        return DUE;
    }

    private Application getApplication() {
        if(this.application == null) {
            this.application = applicationFactory.create("0");
        }
        return this.application;
    }

}
