/*
 * Implements the application's Logger by passing every call to the log4j logger named after a
 * context. Calls without a level, log(Throwable) and both log(String...) forms, go out at INFO.
 */
package com.cyteto.v20.log.logger;

import com.cyteto.v20.log.Logger;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;

/**
 * Logger passing everything to the log4j logger of a context; log(...) without a priority logs at
 * INFO.
 */
public class Log4JWrapper implements Logger {

    private final org.apache.log4j.Logger log4j;


    /**
     * log4j returns the same logger for the same name, so wrappers on one context share its level
     * and appenders.
     */
    public Log4JWrapper( String context ) {
        log4j = org.apache.log4j.Logger.getLogger( context );
    }


    public void log( Priority priority, String message, Throwable t ) {
        log4j.log( priority, message, t );
    }

    public void log( Throwable t ) {
        // Logs at INFO with no message text, only the throwable.
        log4j.info( null, t );
    }

    public void fatal( Throwable t ) {
        log4j.fatal( null, t );
    }

    public void error( String message, Throwable t ) {
        log4j.error( message, t );
    }

    public void warn( String message, Throwable t ) {
        log4j.warn( message, t );
    }

    public void error( String message ) {
        log4j.error( message );
    }

    public void warn( String message ) {
        log4j.warn( message );
    }

    public void fatal( String message ) {
        log4j.fatal( message );
    }

    public void fatal( String message, Throwable t ) {
        log4j.fatal( message, t );
    }

    public void debug( String message ) {
        log4j.debug( message );
    }

    public void debug( String message, Throwable t ) {
        log4j.debug( message, t );
    }

    public void info( String message, Throwable t ) {
        log4j.info( message, t );
    }

    /**
     * Plain log calls map to INFO, like info(...).
     */
    public void log( String message ) {
        log4j.info( message );
    }

    public void log( String message, Throwable t ) {
        log4j.info( message, t );
    }

    /**
     * Sets the level of the log4j logger named priorityName.
     */
    public void setLevel( String priorityName, Level newLevel ) {
        // Changes the logger named priorityName, which is the wrapped logger only when that name
        // equals its context; log4j creates the named logger if it does not exist yet.
        org.apache.log4j.Logger.getLogger( priorityName ).setLevel( newLevel );
    }

    public void info( String info ) {
        log4j.info( info );
    }

    public boolean isDebugEnabled() {
        return log4j.isDebugEnabled();
    }

    /**
     * log4j compares the priority with the logger's effective level, which may be inherited from a
     * parent logger.
     */
    public boolean isLogLevelEnabled( Priority priority ) {
        return log4j.isEnabledFor( priority );
    }

}
