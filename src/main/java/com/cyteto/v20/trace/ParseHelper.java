/*
 * Consumes a trace line token by token, keeping the unread remainder in line.
 */
package com.cyteto.v20.trace;

import com.cyteto.v20.J;

public class ParseHelper {

    private String line;


    public ParseHelper( String line ) {
        this.line = line;
    }


    public String getString( String sep ) {
        // Once the last token is taken, line is null: later getString(sep) calls return an empty
        // string and getString() returns null.
        if ( line == null ) {
            return "";
        }
        if ( line.indexOf( sep ) == -1 ) {
            String result = line;
            line = null;
            return result;
        }
        String result = J.beforeFirst( line, sep );
        line = J.afterFirst( line, sep );
        return result;
    }


    public String getString() {
        return line;
    }

}
