/*
 * Records one client session's duration together with the time and count totals summed in from its
 * ended transactions. It converts to and from one space-separated "SESSION" line, and parse reads
 * the fields in exactly the order format writes them.
 */
package com.cyteto.v20.trace;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;

public class SessionTrace extends Trace {

    public long id;
    public long start;
    public long duration;
    public long transactionTime;
    public int transactionCount;
    public long computationTime;
    public int computationCount;
    public long datastoreTime;
    public int datastoreCount;
    public long sqlTime;
    public int sqlCount;
    public String clientId;
    public int userId;


    public String toString() {
        return format();
    }


    public Trace parse( String line ) {
        ParseHelper p = new ParseHelper( line );

        // A line whose first token is not SESSION yields null.
        if ( !J.equal( "SESSION", p.getString( " " ) ) ) {
            return null;
        }

        // parse builds a new object and leaves the receiver unchanged, so any instance can serve
        // as the parser.
        SessionTrace trace = new SessionTrace();

        trace.id = Value.toLong( p.getString(" ") );
        trace.start = Value.toLong( p.getString(" ") );
        trace.duration = Value.toLong( p.getString(" ") );

        trace.transactionTime = Value.toLong( p.getString(" ") );
        trace.transactionCount = Value.toInt( p.getString(" ") );

        trace.computationTime = Value.toLong( p.getString(" ") );
        trace.computationCount = Value.toInt( p.getString(" ") );

        trace.datastoreTime = Value.toLong( p.getString(" ") );
        trace.datastoreCount = Value.toInt( p.getString(" ") );

        trace.sqlTime = Value.toLong( p.getString(" ") );
        trace.sqlCount = Value.toInt( p.getString(" ") );

        trace.clientId = p.getString(" ");
        // The user id is the whole rest of the line after the client id, so the client id itself
        // must hold no space.
        trace.userId = Value.toInt( p.getString() );

        return trace;
    }


    public String format() {
        return "SESSION " + id + " " + start + " " + duration + " "
                + transactionTime + " " + transactionCount + " "
                + computationTime + " " + computationCount + " "
                + datastoreTime + " " + datastoreCount + " "
                + sqlTime + " " + sqlCount + " "
                + clientId + " " + userId;
    }

}
