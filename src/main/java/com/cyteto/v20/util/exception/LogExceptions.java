/*
 * Writes each caught exception to a log4j Logger at a fixed priority with a constant message. The
 * two-argument constructor leaves the message null, which is logged as an empty string.
 */
package com.cyteto.v20.util.exception;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class LogExceptions implements ExceptionHandler {

    private Logger logger;
    private Priority priority;
    private String fixedMessage;

    public LogExceptions( Logger logger, Priority priority,
        String fixedMessage ) {
        this.logger = logger;
        this.priority = priority;
        this.fixedMessage = fixedMessage;
    }

    public LogExceptions( Logger logger, Priority priority ) {
        this( logger, priority, null );
    }

    @Override
    public void catchException( Throwable ex ) throws Throwable {
        logger.log( priority, fixedMessage == null ? "" : fixedMessage, ex );
    }

}
