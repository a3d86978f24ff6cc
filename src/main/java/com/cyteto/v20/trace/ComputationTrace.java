/*
 * Records one computation's timing and its datastore and SQL totals, and converts it to and from
 * one "COMPUTATION" log line. Tracing calls pause on the enclosing computation when a nested one
 * starts, and resume when that nested one ends, so time spent in nested computations is left out
 * of duration.
 */
package com.cyteto.v20.trace;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;

public class ComputationTrace extends Trace {

    public long id;
    public long transactionId;
    public TransactionTrace transaction;
    public long start;
    public long duration;
    public long datastoreTime;
    public int datastoreCount;
    public long sqlTime;
    public int sqlCount;
    public String action;
    public String detailInfo;
    public String stackTrace;
    /**
     * Running time already used before nested computations interrupted it; endComputation adds it
     * into duration and then resets it to 0.
     */
    public long onHold;
    public ComputationTrace lastComputation;

    public void setAction( String action ) {
        this.action = action;
    }


    public void setDetailInfo( String detailInfo ) {
        this.detailInfo = detailInfo;
    }


    public String toString() {
        return format();
    }


    public Trace parse( String line ) {
        ParseHelper p = new ParseHelper( line );

        if ( !J.equal( "COMPUTATION", p.getString( " " ) ) ) {
            return null;
        }

        ComputationTrace trace = new ComputationTrace();

        trace.id = Value.toLong( p.getString(" ") );
        trace.transactionId = Value.toLong( p.getString(" ") );
        trace.start = Value.toLong( p.getString(" ") );
        trace.duration = Value.toLong( p.getString(" ") );

        trace.datastoreTime = Value.toLong( p.getString(" ") );
        trace.datastoreCount = Value.toInt( p.getString(" ") );
        trace.sqlTime = Value.toLong( p.getString(" ") );
        trace.sqlCount = Value.toInt( p.getString(" ") );

        trace.action = p.getString(" ");

        // Detail runs up to the stack marker and may hold spaces; the remainder of the line is the
        // stack text.
        trace.detailInfo = p.getString( Trace.STACK_SEP );

        trace.stackTrace = p.getString();

        return trace;
    }


    public String format() {
        return "COMPUTATION " + id + " " + (transaction == null ? "?" : transaction.id) + " " + start + " " + duration + " " + datastoreTime + " " + datastoreCount + " " + sqlTime + " " + sqlCount + string( " ", action ) + string( " ", detailInfo )
                + string( " +++STACK+++ ", J.replace( stackTrace, "\n", "<br>" ) );
    }


    public void pause( long currentTime ) {
        // Example: started at 100 and paused at 130 gives onHold 30; resumed at 150 and ended at
        // 170, duration is 20 + 30 = 50.
        onHold += ( currentTime - start );
    }


    public void resume( long currentTime ) {
        start = currentTime;
    }

}
