/*
 * Static helpers for the OSWorkflow layer: required arguments and transient variables, ballot
 * lookup, conversion between values and the prefixed strings kept in a PropertySet, and workflow
 * teardown. mapObjectToString writes a type prefix (string:, link:, date:, datetime:, double:)
 * that mapStringToObject and mapStringToValue read back. The shared SimpleDateFormat and
 * DecimalFormat instances hold mutable state, so within this class they are used only in static
 * synchronized methods or under a lock on doubleFormat. cancelWorkflow, approveWorkflow and
 * rejectWorkflow run the workflow class's actions on a context from the first ballot, then delete
 * the ballots and the store entry.
 */
package com.cyteto.v20.workflow.osworkflow.util;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotConfig;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.persistence.DatastoreBasedWorkflowStore;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OsWorkflowUtils implements WorkflowStandards {

    /**
     * Day-only pattern used for the date: prefix; it is also the fallback in parseDateTime.
     */
    private static DateFormat dateFormat = new SimpleDateFormat( "yyyyMMdd" );
    /**
     * Second-precision pattern for the datetime: prefix; it carries no time zone, so values are
     * written and read in the JVM default zone.
     */
    private static DateFormat dateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

    /**
     * Double number format (also used in prefixed doubles)
     */
    public static final NumberFormat doubleFormat = new DecimalFormat( "####.##################" );



    /**
     * Delegates with the runtime class, so the error message names the concrete caller class.
     */
    public static String getArg(Object caller, Map<?, ?> args, String name) throws WorkflowException {
        return getArg( caller.getClass(), args, name );
    }

    /**
     * Throws WorkflowException when the argument is absent or only whitespace; otherwise returns
     * it untrimmed, so " a " comes back as " a " while "  " is rejected. A non-String value fails
     * the cast with ClassCastException.
     */
    public static String getArg(Class<?> caller, Map<?, ?> args, String name) throws WorkflowException {
        String value = (String) args.get( name );
        if (value == null) {
            throw new WorkflowException( caller.getName() + ": Parameter '" + name + "' missing" );
        }
        if (value != null && value.trim().length() == 0) {
            throw new WorkflowException( caller.getName() + ": Parameter '" + name + "' may not be empty" );
        }
        return value;
    }



    public static String getTransient(Object caller, Map<?, ?> transientVars, String name) throws WorkflowException {
        return getTransient( caller.getClass(), transientVars, name );
    }

    /**
     * Same checks as getArg, applied to the transient variables and with messages that say
     * Transient var.
     */
    public static String getTransient(Class<?> caller, Map<?,?> transientVars, String name) throws WorkflowException {
        String value = (String) transientVars.get( name );
        if (value == null) {
            throw new WorkflowException( caller.getName() + ": Transient var '" + name + "' missing" );
        }
        if (value != null && value.trim().length() == 0) {
            throw new WorkflowException( caller.getName() + ": Transient var '" + name + "' may not be empty" );
        }
        return value;
    }



    /**
     * @return the ballot for the workflow given in transientVars[ "entry" ] with the specified name.
     */
    public static Ballot getBallot(Map<?,?> transientVars, String ballotName) throws com.cyteto.v20.workflow.WorkflowException {
        // transientVars must hold the workflow entry under "entry" and a BsmActionContext under
        // "context"; a missing context fails with NullPointerException.
        WorkflowEntry entry = (WorkflowEntry) transientVars.get( "entry" );
        BsmActionContext context = (BsmActionContext) transientVars.get( "context" );
        return getBallot( context.getBallotManager(), entry, ballotName );
    }

    public static Ballot getBallot(BallotManager ballotManager, WorkflowEntry workflow, String ballotName) throws com.cyteto.v20.workflow.WorkflowException {
        // The numeric entry id is turned into its decimal string, e.g. 42 becomes "42", which is
        // the key the BallotManager is asked with.
        return ballotManager.getBallot( "" + workflow.getId(), ballotName );
    }

    public static Ballot getBallot(BallotManager ballotManager, String workflowId, String ballotName) throws com.cyteto.v20.workflow.WorkflowException {
        return ballotManager.getBallot( workflowId, ballotName );
    }



    /**
     * Synchronized on the class because the shared SimpleDateFormat is not safe for concurrent
     * use; the other date methods hold the same lock.
     */
    public static synchronized String formatDate(Date date) {
        return dateFormat.format( date );
    }

    public static synchronized String formatDateTime(Date date) {
        return dateTimeFormat.format( date );
    }

    public static synchronized Date parseDate(String input) throws ParseException {
        return dateFormat.parse( input );
    }

    /**
     * Tries the date-time pattern first and falls back to yyyyMMdd, so a value written by
     * formatDate also parses, as midnight of that day in the default time zone.
     */
    public static synchronized Date parseDateTime(String input) throws ParseException {
        try {
        	return dateTimeFormat.parse( input );
        } catch (ParseException e) {
        	return dateFormat.parse( input );
        }
    }



    /**
     * No grouping, and up to 18 fraction digits with trailing zeros dropped: 2.50 gives "2.5", 3.0
     * gives "3", and 0.5 gives ".5" because the pattern has no mandatory integer digit. The
     * decimal separator comes from the default locale, and the parsing side uses the same format.
     * A null argument throws NullPointerException.
     */
    public static String formatDouble(Double doubleNumber) {
        synchronized (doubleFormat) {
            return doubleFormat.format( doubleNumber.doubleValue() );
        }
    }

    /**
     * Encodes a value as a property string whose prefix records its type for mapStringToObject. A
     * plain String matches none of the type checks and lands in the last branch, so "abc" becomes
     * "string:abc"; other unknown objects, e.g. an Integer 5, become "string:5" and read back as a
     * String. Null and null Values become "", which reads back as "".
     */
    public static String mapObjectToString(Object object) {
        String string = ""; // don't use null as string

        if (object == null) {
            string = "";
        } else if (object instanceof Date) {
            string = "date:" + formatDate( (Date) object );
        } else if (object instanceof DateTime) {
            string = "datetime:" + formatDateTime( ((DateTime) object).getTime() );
        } else if (object instanceof Double) {
            string = "double:" + formatDouble( (Double) object );
        } else if (object instanceof DocumentLink) {
            string = "link:" + ((DocumentLink) object).toString();
        } else if (object instanceof Value) {
            Value value = (Value) object;
            // A null Value maps to the empty string with no prefix, the same as a null object.
            if (value.isNull()) {
            	string = "";
            } else if (value.getType() == Value.STRING) {
                // The String goes through the final branch, giving "string:" followed by the text.
                string = mapObjectToString( value.stringValue() );
            } else if (value.getType() == Value.DATE) {
                string = "date:" + formatDate( value.dateValue().getTime() );
            } else if (value.getType() == Value.DATETIME) {
                string = "datetime:" + formatDateTime( value.dateTimeValue().getTime() );
            } else if (value.getType() == Value.FLOAT) {
                // FLOAT values are boxed as Double so they take the double: branch and come back
                // as numbers.
                string = mapObjectToString( new Double( value.doubleValue() ) );
            } else if (value.getType() == Value.DOCUMENT_LINK) {
                string = mapObjectToString( (Object) value.documentLinkValue() );
            } else {
                // Any other Value type, such as an integer, is stored as its string form with the
                // string: prefix, so it reads back as text, not a number.
                string = mapObjectToString( value.stringValue() );
            }
        } else {
            // can't convert object to a valid osworkflow property string, but copy it anyway :-)
            string = "string:" + object;
        }

        return string;
    }

    /**
     * Decodes a string written by mapObjectToString: the prefix is stripped and the rest parsed,
     * e.g. "double:2.5" gives Double 2.5. Both date: and datetime: yield java.util.Date. Null
     * gives "", text without a known prefix is returned unchanged, and a parse or link error
     * becomes a WorkflowException.
     */
    public static Object mapStringToObject(String value) throws WorkflowException {
        if (value == null) {
            return "";
        } else if (value.startsWith( "string:" )) {
            value = StringUtils.after( value, "string:" );
            return value;
        } else if (value.startsWith( "link:" )) {
            value = StringUtils.after( value, "link:" );
            try {
                return new DocumentLink( value );
            } catch (MalformedDocumentLinkException ex) {
                throw new WorkflowException(ex);
            }
        } else if (value.startsWith( "date:" )) {
            value = StringUtils.after( value, "date:" );
            try {
                return parseDate( value );
            } catch (ParseException ex) {
                throw new WorkflowException( "Cannot store persistent variable in transient storage", ex );
            }
        } else if (value.startsWith( "datetime:" )) {
            value = StringUtils.after( value, "datetime:" );
            try {
                return parseDateTime( value );
            } catch (ParseException ex) {
                throw new WorkflowException( "Cannot store persistent variable in transient storage", ex );
            }
        } else if (value.startsWith( "double:" )) {
            value = StringUtils.after( value, "double:" );
            try {
                java.lang.Number number;
                // Same lock as formatDouble, since DecimalFormat parsing also uses its shared
                // state.
                synchronized (doubleFormat) {
                    number = doubleFormat.parse( value );
                }
                return new Double( number.doubleValue() );
            } catch (ParseException ex) {
                throw new WorkflowException( "Cannot store persistent variable in transient storage", ex );
            }
        } else {
            return value;
        }
    }



    /**
     * Mirror of mapStringToObject that wraps the result in a Value: date: gives a DATE Value,
     * datetime: a DATETIME Value, double: a Value built from the double, and string: or unprefixed
     * text a Value built from the text. Null yields a Value constructed with only the STRING type.
     */
    public static Value mapStringToValue(String value) throws WorkflowException {
        if (value == null) {
            return new Value( Value.STRING );
        } else if (value.startsWith( "string:" )) {
            return new Value( StringUtils.after( value, "string:" ) );
        } else if (value.startsWith( "link:" )) {
            try {
                return new Value( new DocumentLink( StringUtils.after( value, "link:" ) ) );
            } catch (MalformedDocumentLinkException ex) {
                throw new WorkflowException(ex);
            }
        } else if (value.startsWith( "date:" )) {
            value = StringUtils.after( value, "date:" );
            try {
                return new Value( new DateTime( parseDate( value ) ), Value.DATE );
            } catch (ParseException ex) {
                throw new WorkflowException( "Cannot store persistent variable in transient storage", ex );
            }
        } else if (value.startsWith( "datetime:" )) {
            value = StringUtils.after( value, "datetime:" );
            try {
                return new Value( new DateTime( parseDateTime( value ) ), Value.DATETIME );
            } catch (ParseException ex) {
                throw new WorkflowException( "Cannot store persistent variable in transient storage", ex );
            }
        } else if (value.startsWith( "double:" )) {
            value = StringUtils.after( value, "double:" );
            try {
                synchronized (doubleFormat) {
                    // Returning from inside the block still releases the lock on doubleFormat.
                    return new Value( doubleFormat.parse( value ).doubleValue() );
                }
            } catch (ParseException ex) {
                throw new WorkflowException( "Cannot store persistent variable in transient storage", ex );
            }
        } else {
            return new Value( value );
        }
    }

    /**
     * Copies one variable between the PropertySet and the transient map. With toTransient true,
     * the string at sourceName in ps is decoded into transientVars under targetName; otherwise
     * transientVars[sourceName] is encoded and stored in ps under targetName, with a missing value
     * stored as "".
     */
    public static void map(String sourceName, String targetName, Map transientVars, PropertySet ps, boolean toTransient) throws WorkflowException {
        if (toTransient) {
            String value = ps.getString( sourceName );
            transientVars.put( targetName, mapStringToObject( value ) );
        } else {
            Object value = transientVars.get( sourceName );
            ps.setString( targetName, mapObjectToString( value ) );
        }
    }

    /**
     * Reads a stored property string and decodes it to a Value; a null from getString gives a
     * STRING-typed Value.
     */
    public static Value unpersist(PropertySet propertySet, String name) throws WorkflowException {
        String stringValue = propertySet.getString( name );
        return mapStringToValue( stringValue );
    }



    /**
     * Removes the workflow's ballots, then empties its PropertySet; the workflow entry in the
     * store is left for deleteWorkflow.
     */
    public static void cleanupWorkflow(ContextData contextData) {
        deleteBallots( contextData );
        deletePropertySet( contextData );
    }

    public static void deleteBallots(ContextData contextData) {
        BallotManager ballotManager = contextData.getContext().getBallotManager();
        Collection<Ballot> ballots = ballotManager.getWorkflowBallots( contextData.getWorkflowId() );
        for (Ballot ballot : ballots) {
            ballotManager.delete( ballot );
        }
    }

    public static void deleteBallots(Application application, String workflowId) {
        BallotManager ballotManager = application.getComponentOfType( BallotManager.class );
        Collection<Ballot> ballots = ballotManager.getWorkflowBallots( workflowId );
        for (Ballot ballot : ballots) {
            ballotManager.delete( ballot );
        }
    }

    public static void deletePropertySet(ContextData contextData) {
        PropertySet propertySet = contextData.getPropertySet();
        // Only the entries are removed, one key at a time; the PropertySet object itself stays.
        Collection keys = propertySet.getKeys();
        for ( Iterator i = keys.iterator(); i.hasNext(); )
        {
            String key = (String) i.next();
            propertySet.remove( key );
        }
    }

    public static void deleteWorkflow(ContextData contextData) {
        // The context keeps the workflow id as a string; Value.toLong converts it for the store.
        deleteWorkflow( contextData.getApplication(), Value.toLong( contextData.getWorkflowId() ) );
    }

    public static void deleteWorkflow(Application application, long workflowId) {
        // The registered WorkflowStore must be a DatastoreBasedWorkflowStore, otherwise the cast
        // throws ClassCastException.
        DatastoreBasedWorkflowStore workflowStore = (DatastoreBasedWorkflowStore) application.getComponentOfType( WorkflowStore.class );
        workflowStore.deleteWorfklow( workflowId );
    }



    /**
     * Asks the ballot's workflow class whether the workflow still applies and, if not, removes its
     * ballots and property entries. NumberFormatException and StoreException are logged; if one is
     * thrown before isStillValid answers, the method returns true and the workflow is kept.
     */
    public static boolean checkIsStillValid(Application application, Ballot ballot) {
        boolean ret = true;

        try {
            ContextData context = new ContextData( application, ballot );
            ret = context.getWorkflowClass().isStillValid( context );
            if (!ret) {
                // cleanup workflow
                cleanupWorkflow(context);
            }
        } catch (NumberFormatException e) {
            application.log(e.getMessage());
        } catch (StoreException e) {
            application.log(e.getMessage());
        }

        return ret;

    }

    /**
     * A limit of 0 means every entry is scanned.
     */
    public static int[] checkWorkflowEntries(Application application, boolean delete) {
        return checkWorkflowEntries( application, delete, 0 );
    }

    /**
     * Scans WorkflowEntry documents of all clients in the Workflow datastore and counts entries
     * that have no CurrentStep; with delete true such entries are also deleted. Returns {invalid,
     * deleted}, e.g. 3 orphaned entries where one deletion fails give {3, 2}.
     */
    public static int[] checkWorkflowEntries(Application application, boolean delete, int limit) {
        Query query = Query.create( false, "WorkflowEntry");
        query.setClientAccess( AllClients.ALL_CLIENTS );
        SQLDatastore.earlyLoad( query, "Id" );
        // Inside this method the name Iterator refers to this local class, not java.util.Iterator;
        // its fields hold the running counts read after the query ends.
        class Iterator implements QueryIterator {
            int invalid = 0;
            int deleted = 0;
            private int limit;
            private int counter = 0;
            public Iterator(int limit) {
                this.limit = limit;
            }
            public boolean iterate(Document entry, boolean useAccessControl) {
                counter ++;
                Application application = entry.getApplication();

                Value id = entry.getValue("Id");
                Query query = Query.create(false, "CurrentStep");
                // One extra query per entry: an entry counts as invalid when no CurrentStep has an
                // EntryId equal to its Id.
                query.add(Query.exp("EntryId", "=", id));

                CollectionDocument steps = application.perform(query, "Workflow");
                if (steps.getDocumentCount() == 0) {
                    invalid ++;
                    if (delete) {
                        try {
                            // A failed delete is logged and not counted, so deleted can end lower
                            // than invalid.
                            entry.delete("Shredder");
                            deleted ++;
                        }catch (Exception ex) {
                            application.log("could not delete workflow: "+id);
                        }
                    }
                }


                // A notice is logged once, at the first invalid entry; otherwise a progress line
                // is written every 100 entries, so a 100th entry that is also the first invalid
                // one gives only the notice.
                if (invalid==1 && steps.getDocumentCount() == 0)
                    application.log("Invalid workflow entries found.");
                else if (counter%100==0)
                   application.log("Checked: "+counter+" workflows. Found "+invalid+" invalid workflow entries, "+deleted+" deleted.");

                // The counter is raised before this check, so with limit 10 the scan stops after
                // 10 entries.
                return (limit <= 0 || counter < limit);

            }
        }
        Iterator iterator = new Iterator(limit);
        application.getDatastore("Workflow").query(query, iterator);
        int[] result = new int[2];
        result[0] = iterator.invalid;
        result[1] = iterator.deleted;
        return result;
    }




    /**
     * Checks if there are any users in any of the ballot configs; if the
     * ballot config references a user group it is checked if this group
     * has any members.
     * @return true if any user/user group has been found in the ballots, false otherwise
     */
    public static boolean hasVoters(ContextData contextData, int level, WorkflowConfig workflowConfig, Collection<BallotConfig> ballotConfigs) throws WorkflowException {
        boolean votersFound = false;
        // With an empty collection no voters are looked up and the result is false.
        if (ballotConfigs.size()>0) {
            Application application = contextData.getApplication();
            User initiator = (User) contextData.getInitiator().getRealUser();
            for (BallotConfig ballotConfig : ballotConfigs) {
                WorkflowGroup workflowGroup = null;
                try {
                    Set<Voter> voters = new HashSet<Voter>();
                    workflowGroup = ballotConfig.getVoters();
                    voters.addAll( contextData.getWorkflowClass().getVoters( workflowGroup, application, initiator, contextData ) );
                    // Once a voter is found this check is skipped, but voters are still resolved
                    // for the remaining configs, so a later invalid group still throws.
                    if (!votersFound) {
                        for( Iterator<Voter> i = voters.iterator(); i.hasNext(); ) {
                            Voter recipient = i.next();
                            if (recipient instanceof BsmWorkflowUser) {
                                votersFound = true;
                            } else if (recipient instanceof WorkflowUserGroup) {
                                Collection<WorkflowUser> users = ((WorkflowUserGroup)recipient).getUsers();
                                if (users.size()>0)
                                    votersFound = true;
                            }
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    throw new WorkflowException( "Invalid voter group '" + workflowGroup.getMembers() + "'", ex );
                } catch( DataNotFoundException ex ) {
                    // can't load user/group = no voters
                    BsmLogger.logger.error("Cannot load voters for ballot '" + ballotConfig.getDescription() + "'");
                }
            }
        }
        return votersFound;
    }

    /**
     * True when at least one open ballot is attached to the document.
     */
    public static boolean hasWorkflows(Document document) {
        BallotManager ballotManager = document.getApplication().getComponentOfType( BallotManager.class );
        Collection<Ballot> ballots = ballotManager.getOpenBallotsForDocument(document);
        return ballots.size()>0;
    }



    /**
     * Collects the ids of workflows with open ballots on the document; several ballots of one
     * workflow yield a single id because a set is used.
     */
    public static Collection<String> getWorkflows(Document document) {
        BallotManager ballotManager = document.getApplication().getComponentOfType( BallotManager.class );
        Collection<Ballot> ballots = ballotManager.getOpenBallotsForDocument(document);

        Set<String> ids = new HashSet<String>();

        for (Ballot ballot : ballots) {
            ids.add(ballot.getWorkflowId());
        }
        return ids;
    }



    /**
     * Runs cancelActions on a context built from the workflow's first ballot, then deletes all its
     * ballots and its store entry. Without ballots the actions are skipped but the deletion still
     * happens. Any exception is logged and stops the remaining steps, so a failing action leaves
     * ballots and entry in place.
     */
    public static void cancelWorkflow(Application application, String workflowId) {

        WorkflowContainer container = application.getComponentOfType( WorkflowContainer.class );
        BallotManager ballotManager = application.getComponentOfType( BallotManager.class );
        try {
            WorkflowClass workflow = container.getWorkflowClassById( workflowId );
            Collection<Ballot> ballots = ballotManager.getWorkflowBallots( workflowId );
            if (ballots.iterator().hasNext()) {
                // Only the first ballot is used to build the context; which one that is depends on
                // the order of the returned collection.
                Ballot ballot = ballots.iterator().next();
                ContextData contextData = new ContextData( application, ballot );
                workflow.cancelActions( contextData );
            }
            deleteBallots(application, workflowId);
            // Long.parseLong needs a decimal id; if it throws here, the ballots are already
            // deleted but the entry stays.
            deleteWorkflow(application, Long.parseLong(workflowId));
        } catch (Exception ex) {
            application.log(ex);
        }

    }

    /**
     * Same sequence as cancelWorkflow, running approvalActions instead.
     */
    public static void approveWorkflow(Application application, String workflowId) {

        WorkflowContainer container = application.getComponentOfType( WorkflowContainer.class );
        BallotManager ballotManager = application.getComponentOfType( BallotManager.class );
        try {
            WorkflowClass workflow = container.getWorkflowClassById( workflowId );
            Collection<Ballot> ballots = ballotManager.getWorkflowBallots( workflowId );
            if (ballots.iterator().hasNext()) {
                Ballot ballot = ballots.iterator().next();
                ContextData contextData = new ContextData( application, ballot );
                workflow.approvalActions( contextData );
            }
            deleteBallots(application, workflowId);
            deleteWorkflow(application, Long.parseLong(workflowId));
        } catch (Exception ex) {
            application.log(ex);
        }

    }

    /**
     * Same sequence as cancelWorkflow, running rejectionActions instead.
     */
    public static void rejectWorkflow(Application application, String workflowId) {

        WorkflowContainer container = application.getComponentOfType( WorkflowContainer.class );
        BallotManager ballotManager = application.getComponentOfType( BallotManager.class );
        try {
            WorkflowClass workflow = container.getWorkflowClassById( workflowId );
            Collection<Ballot> ballots = ballotManager.getWorkflowBallots( workflowId );
            if (ballots.iterator().hasNext()) {
                Ballot ballot = ballots.iterator().next();
                ContextData contextData = new ContextData( application, ballot );
                workflow.rejectionActions( contextData );
            }
            deleteBallots(application, workflowId);
            deleteWorkflow(application, Long.parseLong(workflowId));
        } catch (Exception ex) {
            application.log(ex);
        }

    }





}
