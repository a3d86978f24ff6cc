/*
 * Shows the shared Queue's background tasks in three read-only lists: waiting, running, and the
 * finished tasks of this session. The constructor creates the document collections, the column
 * configurations and the row-by-row layout of buttons, labels and lists. update rebuilds all three
 * lists from the Queue and keeps the finished entries in taskEntries, so showTask can map a row's
 * 1-based Index back to its QueueEntry. The "actionEvent:..." strings on the buttons and the
 * finished list match the names of the public handler methods. Those handlers change the Queue and
 * then call update and redisplay. The stop handlers let users without administrative access act
 * only when every affected task belongs to their session.
 */
package com.cyteto.v20.background;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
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

public class BackgroundTasksView
        extends View
        implements ApplicationComponent, BackgroundCaptions {

    /**
     * Shared with BackgroundTasksAction so both refer to this view.
     */
    public static final Gui5Ref REF = new Gui5Ref( "BackgroundTasks" );
    public static final String ICON = "fff_cup";
    public static final LocalizeableObject CAPTION = Loc.name( 2, BACKGROUND_TASK );



    /**
     * Row colors parsed from hex strings, chosen per status by stateColors.
     */
    private static Color WAITING_COLOR = new Value( "0xFFE78E" ).colorValue();
    private static Color RUNNING_COLOR = new Value( "0xE2E2E4" ).colorValue();
    private static Color FINISHED_COLOR = new Value( "0xACDEAA" ).colorValue();



    /**
     * Live collections taken from the view's document; clearing or adding here changes what the
     * lists display.
     */
    private ValueList waiting;
    private ValueList running;
    private ValueList finished;
    /**
     * Finished entries in queue order as of the last update; position i-1 belongs to the row whose
     * Index is i.
     */
    private List<QueueEntry> taskEntries = new ArrayList<QueueEntry>();
    private ActionListenerHelper actions = new ActionListenerHelper( this );
    /**
     * Caption is filled in by update with the number of finished results that belong to other
     * sessions.
     */
    private LabelComponent otherUserTaskCountLabel;

    public BackgroundTasksView( WebBasedApplication application ) {
        super( application, REF );
        setActionListener( actions );
        setIcon( ICON );
        setCaption( CAPTION );
        getDocument().addValue( "Waiting", Value.COLLECTION );
        getDocument().addValue( "Running", Value.COLLECTION );
        getDocument().addValue( "Finished", Value.COLLECTION );
        getDocument().setProperty( "Waiting", "UseAjaxToOpen", true );
        getDocument().setProperty( "Running", "UseAjaxToOpen", true );
        getDocument().setProperty( "Waiting", FieldProperty.ForceReadOnlyList, true );
        getDocument().setProperty( "Running", FieldProperty.ForceReadOnlyList, true );
        getDocument().setProperty( "Finished", FieldProperty.ForceReadOnlyList, true );
        // Fetched after addValue so they refer to the collections just created.
        waiting = getDocument().collectionValue( "Waiting" );
        running = getDocument().collectionValue( "Running" );
        finished = getDocument().collectionValue( "Finished" );

        CollectionField waitingField = new CollectionField( getDocument(), "Waiting" );
        waitingField.setListStyle( ListStyle.List );
        waitingField.setEnabled( false );
        waitingField.hideAllTools();
        setComponentSpacing( 5 );

        CollectionField runningField = new CollectionField( getDocument(), "Running" );
        runningField.setListStyle( ListStyle.List );
        runningField.setEnabled( false );
        runningField.hideAllTools();
        setComponentSpacing( 5 );


        CollectionField finishedField = new CollectionField( getDocument(), "Finished" );
        finishedField.setListStyle( ListStyle.List );
        finishedField.setEnabled( false );
        finishedField.hideAllTools();
        // Only finished rows can be opened; opening one runs showTask.
        finishedField.setOpenAction( "actionEvent:showTask" );

        setComponentSpacing( 5 );

        //---
        // Spaltenkonfig für die unterschiedlichen Sichten
        //---
        SimpleColumnConfig waitingColumnConfig = new SimpleColumnConfig( application );
        SimpleColumnConfig runningColumnConfig = new SimpleColumnConfig( application );
        SimpleColumnConfig finishedColumnConfig = new SimpleColumnConfig( application );
        // Picks the row format from the status text: WAITING_COLOR for "Waiting", RUNNING_COLOR
        // for "Running", and FINISHED_COLOR for any other value. Only evaluate supplies formats
        // here; the other methods return null.
        ValueBasedFormats stateColors = new ValueBasedFormats() {
            private static final long serialVersionUID = 1L;

            @Override
            public SortedMap<Range<Double>, ValueBasedFormat> createRanges( Map<String, Value> variables ) {
                return null;
            }

            @Override
            public ValueBasedFormat evaluate( Value value, Map<String, Value> variables ) {
                if (J.equal( "Waiting", value.stringValue() )) {
                    return new SimpleColorFormat( WAITING_COLOR );
                }
                else if (J.equal( "Running", value.stringValue() )) {
                    return new SimpleColorFormat( RUNNING_COLOR );
                }
                else {
                    return new SimpleColorFormat( FINISHED_COLOR );
                }
            }

            @Override
            public String format() {
                return null;
            }

            @Override
            public Iterator<ValueBasedFormat> iterator() {
                return null;
            }
        };
        // One column instance is added to all three configurations, and it carries the
        // status-based colors.
        ListColumn stateColumn = new ListColumn( "Status", Loc.name( "Staus" ), SortOrder.UNSORTED, null,
                stateColors, ColumnType.VALUE, null, false, EditorType.None, null );
        stateColumn.setWidth( 150 );
        waitingColumnConfig.add( stateColumn );
        runningColumnConfig.add( stateColumn );
        finishedColumnConfig.add( stateColumn );


        ListColumn taskColumn = new ListColumn( "Task", Loc.name( "Task" ), SortOrder.UNSORTED, null, null,
                ColumnType.VALUE, null, false, EditorType.None, null );
        taskColumn.setWidth( 400 );
        waitingColumnConfig.add( taskColumn );
        runningColumnConfig.add( taskColumn );
        finishedColumnConfig.add( taskColumn );


        // Each time column is added to all three lists, so every list shows the scheduled, started
        // and finished times.
        ListColumn timeColumn = createTimeColumn( "Scheduled" );
        waitingColumnConfig.add( timeColumn );
        runningColumnConfig.add( timeColumn );
        finishedColumnConfig.add( timeColumn );


        timeColumn = createTimeColumn( "Started" );
        waitingColumnConfig.add( timeColumn );
        runningColumnConfig.add( timeColumn );
        finishedColumnConfig.add( timeColumn );


        timeColumn = createTimeColumn( "Finished" );
        waitingColumnConfig.add( timeColumn );
        runningColumnConfig.add( timeColumn );
        finishedColumnConfig.add( timeColumn );


        // Each newLine moves to the next row: Reload, then a label and a list for each state, then
        // the stop and discard buttons, then the other-session count and the all-users discard
        // button.
        Geometry geometry = new Geometry();

        addButton( geometry, Loc.system( "Reload" ).toString( application ), null, null,
                "actionEvent:reloadTasks" );
        geometry = geometry.newLine();

        addLabel( geometry, Loc.name( 2, WAITING_TASK ) );
        geometry = geometry.newLine();

        FieldComponent field;
        field = addField( geometry, "Waiting" );
        field.setColumnConfig( waitingColumnConfig );

        geometry = geometry.newLine();

        addLabel( geometry, Loc.name( 2, RUNNING_TASK ) );
        geometry = geometry.newLine();

        field = addField( geometry, "Running" );
        field.setColumnConfig( runningColumnConfig );

        geometry = geometry.newLine();

        addLabel( geometry, Loc.name( 2, FINISHED_TASK ) );
        geometry = geometry.newLine();

        field = addField( geometry, "Finished" );
        field.setColumnConfig( finishedColumnConfig );

        geometry = geometry.newLine();


        addButton( geometry,
                Phrase.discard( Loc.name( "Task" ) ).toString( application ),
                null,
                null,
                "actionEvent:stopCurrentTask" );
        geometry = geometry.newLine();

        addButton( geometry,
                Phrase.discard( Phrase.all( Loc.name( 2, "Task" ) ) ).toString( application ),
                null,
                null,
                "actionEvent:stopAllTasks" );
        geometry = geometry.newLine();

        addButton( geometry,
                Phrase.discard( Phrase.all( Loc.name( 2, "Result" ) ) ).toString( application ),
                null,
                null,
                "actionEvent:discardAllResults" );

        geometry = geometry.newLine();
        // Starts empty; update sets the text.
        otherUserTaskCountLabel = addLabel( geometry, "" );

        geometry = geometry.newLine();

        addButton( geometry,
                Phrase.discard( Phrase.all( Loc.name( 2, "Result" ) ) ).append( ": ", Phrase.all( Loc.name( 2, "User" ) ) ).toString( application ),
                null,
                null,
                "actionEvent:discardAllUsersResults" );

        geometry = geometry.newLine();
    }


    private ListColumn createTimeColumn( String name ) {
        // Gui5 renders the time columns with a date-time editor; otherwise no editor type is set.
        return new ListColumn( name, Loc.name( name ), SortOrder.UNSORTED, null, null, ColumnType.VALUE,
                null, false,
                application.gui5() ? EditorType.DateTime : EditorType.None, null );
    }


    /**
     * Opens the selected finished row. Its Index is 1-based, so Index 3 selects
     * taskEntries.get(2). If no document is behind the opened entry, nothing happens.
     */
    public void showTask( ActionEvent actionEvent, View view ) {

        WebBasedApplication application = (WebBasedApplication) this.application;
        Value rowLink = CurrentlyOpenedEntry.getValue( application );
        Document row = rowLink.documentLinkValue().checkDocument();
        if (row != null) {
            int index = row.intValue( "Index" ) - 1;
            QueueEntry entry = taskEntries.get( index );

            PresentResultAction presentResultAction = entry.getPresentResultAction();
            // A skipped or failed task has no result to present.
            if (presentResultAction != null) {
                presentResultAction.link( application );
                // Presents the result and, if the action asks for it, removes the finished task
                // from this session's queue. The lists are refreshed in every case.
                presentResultAction.perform( application );
                if (presentResultAction.getRemoveResult()) {
                    Queue.getInstance().removeFinishedTask( application.getSessionId(), entry.task );
                }
            }
            update();
            redisplay();
        }
    }


    /**
     * Removes only the entries recorded by the last update, so tasks that finished since then stay
     * in the queue.
     */
    public void discardAllResults( ActionEvent actionEvent, View view ) {

        WebBasedApplication application = (WebBasedApplication) this.application;
        for (QueueEntry entry : taskEntries) {
            Queue.getInstance().removeFinishedTask( application.getSessionId(), entry.task );
        }
        update();
        redisplay();
    }


    /**
     * Administrators only; clears finished tasks of every session, not just this one.
     */
    public void discardAllUsersResults( ActionEvent actionEvent, View view ) {

        if (!application.getUser().getAdministrativeAccess()) {
            application.bubble( Phrase.notAllowed( Phrase.discard( Phrase.all( Loc.name( 2, "Result" ) ) ).append( ": ", Phrase.all( Loc.name( 2, "User" ) ) ) ) );
        }
        else {
            Queue.getInstance().removeAllFinishedTask();
            update();
            redisplay();
        }
    }


    public void reloadTasks( ActionEvent actionEvent, View view ) {

        update();
        redisplay();
    }


    public void stopCurrentTask( ActionEvent actionEvent, View view ) {

        // A user without administrative access may stop only if every running task belongs to this
        // session; with no running tasks the check passes.
        if (!application.getUser().getAdministrativeAccess() && !onlyOwnTasks( Queue.getInstance().getRunningTasks() )) {
            application.bubble( Phrase.notAllowed( Phrase.discard( Loc.name( "Task" ) ) ) );
            return;
        }
        Queue.getInstance().stopCurrentTask();
        update();
        redisplay();
    }


    /**
     * True when all given tasks belong to this session, so a user without administrative access
     * may stop them.
     */
    private boolean onlyOwnTasks( Iterable<QueueEntry> entries ) {

        // Compares each entry's session id with this application's; an empty sequence returns
        // true.
        for (QueueEntry entry : entries) {
            if (!J.equal( entry.sessionId, ((WebBasedApplication) application).getSessionId() )) {
                return false;
            }
        }
        return true;
    }


    public void stopAllTasks( ActionEvent actionEvent, View view ) {

        // A user without administrative access needs both the running and the waiting tasks to
        // belong entirely to this session.
        if (!application.getUser().getAdministrativeAccess() && !( onlyOwnTasks( Queue.getInstance().getRunningTasks() )
                && onlyOwnTasks( Queue.getInstance().getWaitingTasks() ) )) {
            application.bubble( Phrase.notAllowed( Phrase.discard( Phrase.all( Loc.name( 2, "Task" ) ) ) ) );
            return;
        }
        Queue.getInstance().stopAllTasks();
        update();
        redisplay();
    }


    /**
     * Lädt die Listen neu.
     *
     * @return true, wenn es neue beendete Tasks gibt
     */
    public boolean update() {

        waiting.clear();
        running.clear();
        finished.clear();

        WebBasedApplication application = (WebBasedApplication) this.application;

        int index = 1;
        for (QueueEntry entry : Queue.getInstance().getWaitingTasks()) {
            Document row = entry.createDocument( application, index, "Waiting" );

            // Gui5 lists hold links that carry the list name, the row index and this view's
            // reference, rather than the row document itself.
            if (application.gui5()) {
                waiting.add( new NewDocumentLink( "Waiting", index, getRef(), row ) );
            } else {
                waiting.add( row );
            }
            ++index;
        }


        index = 1;
        for (QueueEntry entry : Queue.getInstance().getRunningTasks()) {
            Document row = entry.createDocument( application, index, "Running" );
            if (application.gui5()) {
                running.add( new NewDocumentLink( "Running", index, getRef(), row ) );
            } else {
                running.add( row );
            }
            ++index;
        }


        boolean foundNewTasks = false;
        // The previous snapshot is copied before taskEntries is cleared, because it is needed for
        // the new-task comparison.
        List<QueueEntry> existingTasks = new ArrayList<>( taskEntries );
        taskEntries.clear();
        index = 1;
        index = 1;
        Queue queue = Queue.getInstance();
        for (QueueEntry entry : queue.getFinishedTasks( application.getSessionId() )) {
            BsmUserTask task = entry.task;
            Document row = entry.createDocument( application, index, "Finished" );
            if (application.gui5()) {
                // Inserting at position 0 displays finished tasks in reverse queue order; the
                // row's Index, not its position, links it to taskEntries.
                finished.add( 0, new Value( new NewDocumentLink( "Finished", index, getRef(), row ) ) );
            } else {
                finished.add( 0, new Value( row ) );
            }
            ++index;
            taskEntries.add( entry );

            boolean found = false;
            for (QueueEntry existingTask : existingTasks) {
                // Compared by object identity, not equals.
                if (task == existingTask.task) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                foundNewTasks = true;
            }
        }
        // The queue's total of finished tasks minus this session's rows; with 7 in total and 3
        // here the label shows 4.
        int otherUserTaskCount = queue.getTotalFinishedTasks() - finished.size();
        String caption = Loc.name( 2, "Result" ).append( ": ", Phrase.all( Loc.name( 2, "User" ) ) ).append( "" + otherUserTaskCount ).toString( application );
        otherUserTaskCountLabel.setCaption( caption );
        redisplay();

        return foundNewTasks;
    }


    public static BackgroundTasksView getInstance( Application application ) {

        // Returns the view component registered on the application, so all callers share one
        // instance.
        return application.getComponentOfType( BackgroundTasksView.class );
    }
}
