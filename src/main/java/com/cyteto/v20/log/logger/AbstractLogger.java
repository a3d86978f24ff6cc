/*
 * Filters log calls by a single threshold level and sends every accepted message to the abstract
 * two-argument log, which subclasses implement to do the actual writing. Each level method checks
 * isLogLevelEnabled first, while the plain log overloads skip the check and always forward. The
 * threshold starts at Level.ALL, so every call passes until setLevel changes it.
 */
package com.cyteto.v20.log.logger;

import com.cyteto.v20.log.Logger;

import org.apache.log4j.Level;
import org.apache.log4j.Priority;

/**
 * Logger
 *
 *
 */
public abstract class AbstractLogger implements Logger {

    /**
     * A call passes when its level is equal to or above this one in log4j order; e.g. with WARN
     * set, error passes and debug is dropped.
     */
    private Level level = Level.ALL;


    public void error( String text, Throwable e ) {

        if ( isLogLevelEnabled( Level.ERROR ) ) {
            log( text, e );
        }
    }

    public void warn( String text, Throwable e ) {

        if ( isLogLevelEnabled( Level.WARN ) )
            log( text, e );
    }

    public void error( String text ) {

        if ( isLogLevelEnabled( Level.ERROR ) ) {

            log( text );
        }

    }

    public void warn( String text ) {
        if ( isLogLevelEnabled( Level.WARN ) ) {

            log( text );
        }

    }

    public void fatal( String msg ) {
        if ( isLogLevelEnabled( Level.FATAL ) ) {

            log( msg );
        }

    }

    public void fatal( String msg, Throwable e ) {
        if ( isLogLevelEnabled( Level.FATAL ) ) {

            log( msg, e );
        }
    }

    public void debug( String msg ) {
        if ( isLogLevelEnabled( Level.DEBUG ) ) {

            log( msg );
        }
    }

    public void debug( String msg, Throwable e ) {
        if ( isLogLevelEnabled(Level.DEBUG ) ) {

            log( msg, e );
        }
    }

    public void info( String msg, Throwable e ) {
        if ( isLogLevelEnabled( Level.INFO ) )
            log( msg, e );
    }

    /**
     * Forwards without any level check, with a null throwable.
     */
    public void log( String msg ) {
        log( msg, null );
    }


    public abstract void log( String msg, Throwable e );

    /**
     * The category argument is ignored; one threshold applies to every call on this logger.
     */
    public void setLevel( String category, Level debugLevel ) {
        level = debugLevel;
    }


    public void log(Throwable t ) {
        log( null, t );
    }

    public void fatal( Throwable t ) {
        if ( isLogLevelEnabled( Level.FATAL ) ) {
            log( t );
        }

    }

    public void info( String msg ) {

        if ( isLogLevelEnabled( Level.INFO ) )
            log( msg );

    }

    public void log( Priority priority, String msg, Throwable e ) {

        if ( isLogLevelEnabled( priority ) )
            log( msg, e );
    }


    public boolean isDebugEnabled() {
        return isLogLevelEnabled( Level.DEBUG );
    }

    public boolean isLogLevelEnabled( Priority testLevel ) {
        return testLevel.isGreaterOrEqual( level );
    }
}
