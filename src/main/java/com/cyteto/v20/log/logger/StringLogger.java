/*
 * Writes each log entry as text to a PrintWriter, optionally prefixed with the current time, and
 * exposes the result through toString.
 */
package com.cyteto.v20.log.logger;

import com.cyteto.bsmcommons.io.PrintStringWriter;
import com.cyteto.v20.util.DateTime;

import java.io.PrintWriter;

import org.apache.commons.lang.exception.ExceptionUtils;

/** Logger writing to a PrintWriter, by default a PrintStringWriter */
public class StringLogger extends AbstractLogger {

    private PrintWriter writer;

    private boolean showTime = true;

    public StringLogger( PrintWriter writer, boolean showTime ) {

        this.writer = writer;
        this.showTime = showTime;

    }

    /**
     * Uses a new PrintStringWriter and keeps the time prefix on, since showTime defaults to true.
     */
    public StringLogger() {
        this.writer = new PrintStringWriter();

    }



    public void log( String msg, Throwable e ) {

        if ( showTime ) {
            writer.print( new DateTime().getTimeString() );
            writer.print( " " );
        }

        // With a null message and showTime on, the time prefix is followed directly by the stack
        // trace.
        if ( msg != null )
            writer.println( msg );

        if ( e != null )
            writer.println( ExceptionUtils.getFullStackTrace( e ) );

    }



    /**
     * Delegates to the writer, so what is returned depends on the writer passed in.
     */
    public String toString() {

        return writer.toString();

    }


    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public PrintWriter getWriter() {
        return writer;
    }
}
