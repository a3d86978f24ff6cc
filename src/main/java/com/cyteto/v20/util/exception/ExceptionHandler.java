package com.cyteto.v20.util.exception;

/**
 * Handles an exception somehow (e.g. log...)
 */
public interface ExceptionHandler {

    /**
     * Handles the exceptions, possibly by ignoring or throwing it again.
     *
     */
    void catchException( Throwable ex ) throws Throwable;

}
