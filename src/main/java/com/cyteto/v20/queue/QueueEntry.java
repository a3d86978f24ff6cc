/*
 * Record for one queued background task. It holds the submitting client, user and session, the
 * priority holder, a sequence number, and scheduled, started and finished times stamped from a
 * LocalTime clock. Queue fills the public fields in addTask and calls starting and finished around
 * execution. It sets the finished flag before notifying waiters on the entry. compareTo sets the
 * order in which the priority queue releases entries, and createDocument renders the entry as a
 * row for a task list.
 */
package com.cyteto.v20.queue;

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

    public BsmUserTask task;
	    
    public Integer userId;
	    
    public String clientId;
	    
    /**
     * Assigned from Queue's counter in addTask. It serves as the id for changeTaskPriority and as
     * the tie-break inside a priority level.
     */
    public long seqeuence;
	    
    /**
     * Set true by the worker before notifyAll. addTask checks it both before and after waiting.
     */
    public boolean finished = false;
	    
    public DateTime scheduledTime;
    
    public DateTime startedTime;

    public DateTime finishedTime;    

    private LocalTime localTime;

    private PresentResultAction presentResultAction;
    
    
    public QueueEntry( LocalTime localTime ) {
        
        this.localTime = localTime;
        // The scheduled time is stamped when the entry is built, just before it is queued.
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
        
        // Enum compareTo compares ordinals, so VERY_HIGH sorts first.
        int compare = execution.priority.compareTo( other.execution.priority );
        if( compare == 0 ) {
            // The sign of the difference is used rather than casting it to int. For example,
            // sequences 3 and 7 give -1, so the older entry comes first.
            long diff = seqeuence - other.seqeuence;
            compare = ( diff < 0 ) ? -1 : ( ( diff > 0 ) ? 1 : 0 );
        }
        
        return( compare );
    }

    public Document createDocument( WebBasedApplication application, int index, String state ) {
	    
       String applicationSessionId = application.getSessionId();
       Document row = new Document( application );
       row.setType( "TaskRow" );
       row.setProperty( "Icon", "printer" );
       row.addValue( "Index", new Value( index ) );
       row.addValue( "Id", new Value( seqeuence ) );
       row.addValue( "Prio", new Value( execution.priority ) );
       row.addValue( "Status", new Value( state ) );
	    
       // Only the session that queued the task sees its description. Other sessions see a
       // localized placeholder.
       if( J.equal( applicationSessionId, sessionId ) ) {
          row.addValue( "Task", task.describe().toString( application ) );
       } else {
    	   row.addValue( "Task", Loc.system( "Other session" ).toString( application ) );
       }
 
       row.addValue( "Scheduled", new Value( scheduledTime ) );
       // startedTime and finishedTime stay null until starting() and finished() have run.
       row.addValue( "Started", new Value( startedTime ) );
       row.addValue( "Finished", new Value( finishedTime ) );
	    
       return( row );
    }

    public PresentResultAction getPresentResultAction() {
	    
       return( presentResultAction );
    }
    

    public void setPresentResultAction( PresentResultAction presentResultAction ) {
	    
       this.presentResultAction = presentResultAction;
    }

}
