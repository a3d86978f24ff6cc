/*
 * Records one SQL statement run inside a datastore call and converts it to and from one "SQL" log
 * line.
 */
package com.cyteto.v20.trace;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;

public class SqlTrace extends Trace {

    public long id;
    public long datastoreId;
    /**
     * Set by Tracing.startSql; endSql adds this statement's duration and count to it.
     */
    public DatastoreTrace datastoreTrace;
    public long start;
    public long duration;
    public String action;
    public String detailInfo;


    public String toString() {
        return format();
    }


    public Trace parse( String line ) {
        ParseHelper p = new ParseHelper( line );

        // A line whose first token is not SQL yields null.
        if ( !J.equal( "SQL", p.getString( " " ) ) ) {
            return null;
        }

        SqlTrace trace = new SqlTrace();

        trace.id = Value.toLong( p.getString(" ") );
        trace.datastoreId = Value.toLong( p.getString(" ") );
        trace.start = Value.toLong( p.getString(" ") );
        trace.duration = Value.toLong( p.getString(" ") );

        trace.action = p.getString( " " );

        // Detail is the whole remainder, so it may contain spaces, while action stops at the first
        // space.
        trace.detailInfo = p.getString();

        return trace;
    }


    public String format() {
        // Writes the id of datastoreTrace when set, otherwise the datastoreId field.
        return "SQL " + id + " " + ( datastoreTrace != null ? datastoreTrace.id : datastoreId ) + " " + start + " " + duration + string( " ", action ) + string( " ", detailInfo );
    }

}
