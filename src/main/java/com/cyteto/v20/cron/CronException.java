package com.cyteto.v20.cron;

/**
 * Thrown when a cron job cannot be scheduled.
 */
public class CronException extends Exception {

    private static final long serialVersionUID = 1L;

    public CronException( String message, Throwable cause ) {
        super( message, cause );
    }

}
