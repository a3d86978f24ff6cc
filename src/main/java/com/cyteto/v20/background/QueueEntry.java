/*
 * Holds one scheduled task with its owner, session, priority and submission number, plus the times
 * it was scheduled, started and finished. Queue creates it in addTask, orders waiting entries with
 * compareTo, stores the task's result action after running it and sets the finished flag.
 * createDocument turns it into a TaskRow for listing tasks.
 */
package com.cyteto.v20.background;

import com.cyteto.v20.J;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.background.task.BsmUserTask;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.DateTime;

class QueueEntry implements Comparable<QueueEntry> {

    public String sessionId;

    public Execution execution;

    /**
     * Task to perform
     */
    public BsmUserTask task;

    public Integer userId;
    public String clientId;

    /**
     * Assigned from Queue's counter in addTask; breaks ties between equal priorities.
     */
    public long seqeuence;

    /**
     * Set by the worker while it holds the finished-tasks lock, and read by addTask to tell
     * whether its wait ended with the task done.
     */
    public boolean finished = false;

    /**
     * Time scheduled
     */
    public DateTime scheduledTime;

    /**
     * Time in running state
     */
    public DateTime startedTime;

    /**
     * Time finished
     */
    public DateTime finishedTime;

    private LocalTime localTime;

    /**
     * Stays null until the task returns normally.
     */
    private PresentResultAction presentResultAction;


    public QueueEntry( LocalTime localTime ) {
        this.localTime = localTime;
        scheduledTime = localTime.now();
    }


    public void starting() {
        startedTime = localTime.now();
    }


    public void finished() {
        finishedTime = localTime.now();
    }


    @Override
    public int compareTo( QueueEntry other ) {
        // A HIGH entry sorts before a STANDARD one whatever their sequence numbers.
        int compare = execution.priority.compareTo( other.execution.priority );
        if ( compare == 0 ) {
            long diff = seqeuence - other.seqeuence;
            // Uses the sign of the difference; STANDARD entries with sequence 4 and 7 give -1, so
            // 4 runs first.
            compare = diff < 0 ? -1 : diff > 0 ? 1 : 0;
        }
        return compare;
    }


    public Document createDocument( WebBasedApplication application, int index, String state ) {
        String applicationSessionId = application.getSessionId();

        Document row = new Document( application );
        row.setType( "TaskRow" );
        row.addValue( "Index", new Value( index ) );
        row.addValue( "Status", new Value( state ) );
        // Only the viewer's own session sees the task description; other sessions' tasks get a
        // generic label.
        if ( J.equal( applicationSessionId, sessionId ) ) {
            row.addValue( "Task", task.describe().toString( application ) );
        } else {
            row.addValue( "Task", Loc.system( "Other session" ).toString( application ) );
        }
        row.addValue( "Scheduled", new Value( scheduledTime ) );
        // Started and Finished stay null until the entry reaches those phases.
        row.addValue( "Started", new Value( startedTime ) );
        row.addValue( "Finished", new Value( finishedTime ) );

        return row;
    }


    public PresentResultAction getPresentResultAction() {
        return presentResultAction;
    }


    public void setPresentResultAction( PresentResultAction presentResultAction ) {
        this.presentResultAction = presentResultAction;
    }

}
