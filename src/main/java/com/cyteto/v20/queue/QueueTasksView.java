/*
 * Builds a view with three read-only lists of waiting, running and finished tasks filled from the
 * shared Queue, plus buttons that reload, stop tasks and discard results. The constructor
 * registers three collection values in the view's document, configures the lists and their shared
 * columns, and lays out labels, lists and buttons row by row. update clears and refills all three
 * lists and keeps the session's finished QueueEntry objects in taskEntries. It also refreshes the
 * count label and reports whether a finished task appeared that was absent on the previous call.
 * The action methods read the clicked row or call the Queue, then call update so the lists match
 * the queue again.
 */
package com.cyteto.v20.queue;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.ReloadInfo;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.background.task.BsmUserTask;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.SimpleColorFormat;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.range.Range;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class QueueTasksView extends View implements ApplicationComponent, QueueCaptions {

    public final static Gui5Ref REF = new Gui5Ref( "QueueTasks" );
    public final static String ICON = "fff_printer";

    public final static LocalizeableObject CAPTION = Loc.name( "PrintTask" );

    /**
     * Row colors for the Status column, chosen per value by statusColors in the constructor.
     */
    private static Color WAITING_COLOR = new Value( "0xFFE78E" ).colorValue();
    private static Color RUNNING_COLOR = new Value( "0xE2E2E4" ).colorValue();
    private static Color FINISHED_COLOR = new Value( "0xACDEAA" ).colorValue();

    /**
     * Live collections of the document; update clears and refills them in place, so the fields
     * bound to Waiting, Running and Finished see the new rows.
     */
    private ValueList waiting;
    private ValueList running;
    private ValueList finished;

    /**
     * This session's finished entries in the order the Queue returned them; position i matches the
     * row whose Index is i+1, which showTask relies on.
     */
    private List<QueueEntry> taskEntries = new ArrayList<QueueEntry>();

    private ActionListenerHelper actions = new ActionListenerHelper( this );

    /**
     * Shows the number of finished results outside this session's list; its caption is set in
     * update.
     */
    private LabelComponent otherUserTaskCountLabel;


    public QueueTasksView( WebBasedApplication application ) {

        super( application, REF );

        // The helper is built around this view, so action strings such as actionEvent:reloadTasks
        // correspond to methods of this class.
        setActionListener( actions );

        getDocument().addValue( "Waiting", Value.COLLECTION );
        getDocument().addValue( "Running", Value.COLLECTION );
        getDocument().addValue( "Finished", Value.COLLECTION );

        // Only Waiting and Running rows get UseAjaxToOpen; opening a Finished row goes through the
        // showTask open action set below.
        getDocument().setProperty( "Waiting", "UseAjaxToOpen", true );
        getDocument().setProperty( "Running", "UseAjaxToOpen", true );

        getDocument().setProperty( "Waiting", FieldProperty.ForceReadOnlyList, true );
        getDocument().setProperty( "Running", FieldProperty.ForceReadOnlyList, true );
        getDocument().setProperty( "Finished", FieldProperty.ForceReadOnlyList, true );

        // Fetched after addValue so these fields hold the document's own collections, which update
        // then fills.
        waiting = getDocument().collectionValue( "Waiting" );
        running = getDocument().collectionValue( "Running" );
        finished = getDocument().collectionValue( "Finished" );

        CollectionField taskWaiting = new CollectionField( getDocument(), "Waiting" );
        taskWaiting.setListStyle( ListStyle.List );
        taskWaiting.setEnabled( false );
        taskWaiting.hideAllTools();
        setComponentSpacing( 5 );
        // Only waiting tasks get row actions; JobDown and JobUp correspond to jobDown and jobUp,
        // which change that row's queue priority.
        RowAction actionDown = new RowAction( "down", "fff_delete", Loc.untranslated( "down" ), "actionEvent:JobDown" );
        taskWaiting.addRowAction( 0, actionDown );
        RowAction actionUp = new RowAction( "up", "fff_add", Loc.untranslated( "up" ), "actionEvent:JobUp" );
        taskWaiting.addRowAction( 1, actionUp );
        taskWaiting.setShowIndex( false );
        taskWaiting.setShowIcon( false );

        CollectionField taskRuning = new CollectionField( getDocument(), "Running" );
        taskRuning.setListStyle( ListStyle.List );
        taskRuning.setEnabled( false );
        taskRuning.hideAllTools();
        taskRuning.setShowIndex( false );
        taskRuning.setShowIcon( false );
        setComponentSpacing( 5 );

        CollectionField taskFinished = new CollectionField( getDocument(), "Finished" );
        taskFinished.setListStyle( ListStyle.List );
        taskFinished.setEnabled( false );
        taskFinished.hideAllTools();
        // Opening a finished row calls showTask, which presents that task's result.
        taskFinished.setOpenAction( "actionEvent:showTask" );
        taskFinished.setShowIndex( false );
        taskFinished.setShowIcon( false );
        setComponentSpacing( 5 );

        SimpleColumnConfig configWaiting = new SimpleColumnConfig( application );
        SimpleColumnConfig configRunning = new SimpleColumnConfig( application );
        SimpleColumnConfig configFinished = new SimpleColumnConfig( application );

        // Colors each row by its Status value: Waiting and Running get their own colors, and any
        // other value gets FINISHED_COLOR. Only evaluate gives a format; the other methods return
        // null.
        ValueBasedFormats statusColors = new ValueBasedFormats() {
            private static final long serialVersionUID = 1L;

            public SortedMap<Range<Double>, ValueBasedFormat> createRanges(
                Map<String, Value> variables ) {
                return null;
            }

            public ValueBasedFormat evaluate( Value v,
                                              Map<String, Value> variables ) {
                if ( J.equal( "Waiting", v.stringValue() ) ) {
                    return new SimpleColorFormat( WAITING_COLOR );
                }
                else if ( J.equal( "Running", v.stringValue() ) ) {
                    return new SimpleColorFormat( RUNNING_COLOR );
                }
                else {
                    return new SimpleColorFormat( FINISHED_COLOR );
                }
            }

            public String format() {
                return null;
            }

            public Iterator<ValueBasedFormat> iterator() {
                return null;
            }

        };

        // The same column objects go into all three configs, so a setting on one column, such as
        // its width, applies to every list.
        ListColumn priority = new ListColumn(
            "Prio",
            Loc.name( "Priority" ),
            SortOrder.UNSORTED,
            null,
            null,
            ColumnType.VALUE,
            null,
            false,
            EditorType.None,
            null );
        priority.setWidth( 100 );
        configWaiting.add( priority );
        configRunning.add( priority );
        configFinished.add( priority );

        ListColumn status = new ListColumn(
            "Status",
            Loc.name( "Staus" ),
            SortOrder.UNSORTED,
            null,
            statusColors,
            ColumnType.VALUE,
            null,
            false,
            EditorType.None,
            null );
        status.setWidth( 150 );
        configWaiting.add( status );
        configRunning.add( status );
        configFinished.add( status );

        ListColumn task = new ListColumn(
            "Task",
            Loc.name( "Task" ),
            SortOrder.UNSORTED,
            null,
            null,
            ColumnType.VALUE,
            null,
            false,
            EditorType.None,
            null );
        task.setWidth( 400 );
        configWaiting.add( task );
        configRunning.add( task );
        configFinished.add( task );

        // The three time columns share one shape; see createTimeColumn.
        ListColumn col = createTimeColumn( "Scheduled" );
        configWaiting.add( col );
        configRunning.add( col );
        configFinished.add( col );

        col = createTimeColumn( "Started" );
        configWaiting.add( col );
        configRunning.add( col );
        configFinished.add( col );

        col = createTimeColumn( "Finished" );
        configWaiting.add( col );
        configRunning.add( col );
        configFinished.add( col );

        // Each g.newLine() starts a new row, so components appear top to bottom in the order they
        // are added.
        Geometry g = new Geometry();

        addButton(
            g,
            Loc.system( "Reload" ).toString( application ),
            null,
            null,
            "actionEvent:reloadTasks" );
        g = g.newLine();

        addLabel( g, Loc.name( 2, "WaitingTask" ) );
        g = g.newLine();

        FieldComponent f = addField( g, "Waiting" );
        f.setColumnConfig( configWaiting );
        g = g.newLine();

        addLabel( g, Loc.name( 2, "RunningTask" ) );
        g = g.newLine();

        f = addField( g, "Running" );
        f.setColumnConfig( configRunning );
        g = g.newLine();

        addLabel( g, Loc.name( 2, "FinishedTask" ) );
        g = g.newLine();

        f = addField( g, "Finished" );
        f.setColumnConfig( configFinished );
        g = g.newLine();

        addButton(
            g,
            Phrase.discard( Loc.name( "Task" ) )
                .toString( application ),
            null,
            null,
            "actionEvent:stopCurrentTask" );
        g = g.newLine();

        addButton(
            g,
            Phrase.discard( Phrase.all( Loc.name( 2, "Task" ) ) )
                .toString( application ),
            null,
            null,
            "actionEvent:stopAllTasks" );
        g = g.newLine();

        addButton(
            g,
            Phrase.discard( Phrase.all( Loc.name( 2, "Result" ) ) )
                .toString( application ),
            null,
            null,
            "actionEvent:discardAllResults" );
        g = g.newLine();

        // Created with an empty caption; update fills in the count.
        otherUserTaskCountLabel = addLabel( g, "" );
        g = g.newLine();

        addButton(
            g,
            Phrase.discard( Phrase.all( Loc.name( 2, "Result" ) ) )
                .append( ": ", Phrase.all( Loc.name( 2, "User" ) ) )
                .toString( application ),
            null,
            null,
            "actionEvent:discardAllUsersResults" );
        g = g.newLine();

    }

    /**
     * The column key and the localized caption both come from name; in gui5 mode the cell uses a
     * date-time editor, otherwise no editor.
     */
    private ListColumn createTimeColumn( String name ) {
        return new ListColumn(
            name,
            Loc.name( name ),
            SortOrder.UNSORTED,
            null,
            null,
            ColumnType.VALUE,
            null,
            false,
            application.gui5() ? EditorType.DateTime : EditorType.None,
            null );
    }

    public void showTask( ActionEvent event, View view ) {
        WebBasedApplication app = (WebBasedApplication) application;
        Value rowLink = CurrentlyOpenedEntry.getValue( app );
        // A null document means no row was resolved, and the method then does nothing.
        Document entry = rowLink.documentLinkValue().checkDocument();
        if ( entry != null ) {
            // Index is 1-based as numbered in update, so the row with Index 3 maps to
            // taskEntries.get(2).
            int index = entry.intValue( "Index" ) - 1;
            QueueEntry qe = taskEntries.get( index );
            PresentResultAction presentAction = qe.getPresentResultAction();
            // A skipped or failed task has no result to present.
            if ( presentAction != null ) {
                presentAction.perform( app );
                // The result is removed from the queue only when the present action asks for it;
                // SimplePresentResultAction asks for it by default.
                if ( presentAction.getRemoveResult() ) {
                    Queue.getInstance().removeFinishedTask( app.getSessionId(), qe.task );
                }
            }
            // Refreshes the lists so that a removed result also leaves the Finished list.
            update();
            redisplay();
        }
    }

    public void discardAllResults( ActionEvent event, View view ) {
        WebBasedApplication app = (WebBasedApplication) application;
        // taskEntries holds only what the last update loaded for this session, so results that
        // finished after that update stay until the next one.
        for ( QueueEntry qe : taskEntries ) {
            Queue.getInstance().removeFinishedTask( app.getSessionId(), qe.task );
        }
        update();
        redisplay();
    }

    public void discardAllUsersResults( ActionEvent event, View view ) {
        // Removing the results of all users requires administrative access; without it the user
        // gets a not-allowed message and nothing is removed.
        if ( !application.getUser().getAdministrativeAccess() ) {
            application.bubble( Phrase.notAllowed( Phrase.discard( Phrase.all( Loc.name( 2, "Result" ) ) ).append( ": ", Phrase.all( Loc.name( 2, "User" ) ) ) ) );
        }
        else {
            Queue.getInstance().removeAllFinishedTask();
            update();
            redisplay();
        }
    }

    public void reloadTasks( ActionEvent e, View v ) {
        update();
        redisplay();
    }

    public void stopCurrentTask( ActionEvent e, View v ) {
        // The Queue decides which task counts as current; the view only refreshes afterwards.
        Queue.getInstance().stopCurrentTask();
        update();
        redisplay();
    }

    public void stopAllTasks( ActionEvent e, View v ) {
        Queue.getInstance().stopAllTasks();
        update();
        redisplay();
    }

    public void jobUp( ActionEvent e, View v ) throws Exception {
        Application app = v.getApplication();
        Value rowLink = CurrentlyOpenedEntry.getValue( v.getApplication() );
        Document taskrow = rowLink.documentLinkValue().checkDocument();
        if ( taskrow == null ) {
            return;
        }
        // The row's Id and current Prio go to the Queue, and true asks for a higher priority. The
        // lists are refreshed and a reply set only when the Queue reports a change.
        long id = taskrow.longValue( "Id" );
        String prio = taskrow.stringValue( "Prio" );
        boolean result = Queue.getInstance().changeTaskPriority( id, prio, true );
        if ( result ) {
            update();
            // The reply carries ReloadInfo.ReloadComponent and an info message naming the task.
            ActionReply reply = new ActionReply(
                ReloadInfo.ReloadComponent,
                "Task priority increased: " + taskrow.stringValue( "Task" ),
                Severity.Info );
            app.setActionReply( reply );
        }
    }

    public void jobDown( ActionEvent e, View v ) throws Exception {
        Application app = v.getApplication();
        Value rowLink = CurrentlyOpenedEntry.getValue( v.getApplication() );
        Document taskrow = rowLink.documentLinkValue().checkDocument();
        if ( taskrow == null ) {
            return;
        }
        long id = taskrow.longValue( "Id" );
        String prio = taskrow.stringValue( "Prio" );
        // Same flow as jobUp, but false asks the Queue to lower the priority.
        boolean result = Queue.getInstance().changeTaskPriority( id, prio, false );
        if ( result ) {
            update();
            ActionReply reply = new ActionReply(
                ReloadInfo.ReloadComponent,
                "Task priority decreased: " + taskrow.stringValue( "Task" ),
                Severity.Info );
            app.setActionReply( reply );
        }
    }

    /**
     * All three lists are rebuilt from scratch on every call, so rows never pile up across calls.
     */
    public boolean update() {

        waiting.clear();
        running.clear();
        finished.clear();

        WebBasedApplication app = (WebBasedApplication) application;

        {
            // Row numbers start at 1 in each list and go into each entry document, where showTask
            // later reads them as Index.
            int nWaiting = 1;
            for ( QueueEntry entry : Queue.getInstance().getWaitingTasks() ) {
                Document entryDoc = entry.createDocument( app, nWaiting, "Waiting" );
                // In gui5 mode each row is a NewDocumentLink that refers to this view; otherwise
                // the entry document is added directly.
                if ( app.gui5() ) {
                    waiting.add( new NewDocumentLink( "Waiting", nWaiting, getRef(), entryDoc ) );
                }
                else {
                    waiting.add( entryDoc );
                }
                nWaiting++;
            }
        }

        {
            int nRunning = 1;
            for ( QueueEntry entry : Queue.getInstance().getRunningTasks() ) {
                Document entryDoc = entry.createDocument( app, nRunning, "Running" );
                if ( app.gui5() ) {
                    running.add( new NewDocumentLink( "Running", nRunning, getRef(), entryDoc ) );
                }
                else {
                    running.add( entryDoc );
                }
                nRunning++;
            }
        }

        boolean newTaskFinished = false;
        // The previous entries are copied before clearing so that newly finished tasks can be
        // detected below.
        List<QueueEntry> oldFinishedEntries = new ArrayList<QueueEntry>( taskEntries );
        taskEntries.clear();
        {
            int nFinished = 1;
            Queue queue = Queue.getInstance();
            for ( QueueEntry entry : queue.getFinishedTasks( app.getSessionId() ) ) {
                BsmUserTask task = entry.task;
                Document entryDoc = entry.createDocument( app, nFinished, "Finished" );
                if ( app.gui5() ) {
                    // add(0, ...) places each finished row first, so the list shows the queue's
                    // order reversed: entries A, B, C appear as C, B, A while their Index values
                    // stay 1, 2, 3.
                    finished.add( 0, new Value( new NewDocumentLink( "Finished", nFinished, getRef(), entryDoc ) ) );
                }
                else {
                    finished.add( 0, new Value( entryDoc ) );
                }
                nFinished++;
                taskEntries.add( entry );

                boolean oldFlag = false;
                for ( QueueEntry oldEntry : oldFinishedEntries ) {
                    // Tasks are compared by identity, so a task counts as new only if this exact
                    // task object was missing from the previous update.
                    if ( task == oldEntry.task ) {
                        oldFlag = true;
                        break;
                    }
                }
                if ( !oldFlag ) {
                    newTaskFinished = true;
                }
            }

            // finished holds only this session's rows, so subtracting its size from the queue's
            // total gives the remaining results: 10 in total and 3 here gives 7.
            int otherUserTaskCount = queue.getTotalFinishedTasks() - finished.size();
            String otherUserTasksCaption = Loc.name( 2, "Result" ).append( ": ", Phrase.all( Loc.name( 2, "User" ) ) ).append( "" + otherUserTaskCount ).toString( application );
            otherUserTaskCountLabel.setCaption( otherUserTasksCaption );
        }

        redisplay();

        // True when at least one finished task is new since the previous call; the first call
        // after construction returns true whenever any finished task exists, since the previous
        // list is empty.
        return newTaskFinished;

    }

    /**
     * Looks up the view registered as a component of the application instead of creating a new
     * one.
     */
    public static QueueTasksView getInstance( Application application ) {
        return application
            .getComponentOfType( QueueTasksView.class );
    }

}
