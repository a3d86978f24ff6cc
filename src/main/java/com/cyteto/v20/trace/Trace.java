/*
 * Base for the trace line types: each writes itself with format and reads a line back with parse.
 */
package com.cyteto.v20.trace;

public abstract class Trace {

    public static final String STACK_SEP = "+++STACK+++";


    public abstract String format();


    public abstract Trace parse( String line );


    protected String string( String sep, String s ) {
        if ( s == null ) {
            return "";
        } else {
            return sep + s;
        }
    }

}
