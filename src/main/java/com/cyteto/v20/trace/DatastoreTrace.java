/*
 * Records one datastore call inside a computation, with its duration and the SQL time and count
 * that Tracing.endSql sums into it. It converts to and from one "DATASTORE" log line whose field
 * order format and parse share.
 */
package com.cyteto.v20.trace;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;

public class DatastoreTrace extends Trace {

    public long id;
    public long computationId;
    public ComputationTrace computation;
    public long start;
    public long duration;
    public long sqlTime;
    public int sqlCount;
    public String action;
    public String detailInfo;
    public String stackTrace;


    public String toString() {
        return format();
    }


    public Trace parse( String line ) {
        ParseHelper p = new ParseHelper( line );

        // A line whose first token is not DATASTORE yields null instead of a trace.
        if ( !J.equal( "DATASTORE", p.getString( " " ) ) ) {
            return null;
        }

        DatastoreTrace trace = new DatastoreTrace();

        trace.id = Value.toLong( p.getString(" ") );
        trace.computationId = Value.toLong( p.getString(" ") );
        trace.start = Value.toLong( p.getString(" ") );
        trace.duration = Value.toLong( p.getString(" ") );
        trace.sqlTime = Value.toLong( p.getString(" ") );
        trace.sqlCount = Value.toInt( p.getString(" ") );

        // Action is a single token; detail may hold spaces because it ends only at the stack
        // marker.
        trace.action = p.getString( " " );

        trace.detailInfo = p.getString( Trace.STACK_SEP );

        trace.stackTrace = p.getString();

        return trace;
    }


    /**
     * Writes the id of computation when set, otherwise the computationId field.
     */
    public String format() {
        // A null action, detail or stack is left out entirely, and newlines in the stack become
        // <br> so each trace stays on one line.
        return "DATASTORE " + id + " " + ( computation != null ? computation.id : computationId ) + " " + start + " " + duration + " " + sqlTime + " " + sqlCount
                + string( " ", action )
                + string( " ", detailInfo )
                + string( " +++STACK+++ ", J.replace( stackTrace, "\n", "<br>" ) );
    }

}
