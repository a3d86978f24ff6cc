/*
 * Ignores every exception it receives, with no output and no rethrow.
 */
package com.cyteto.v20.util.exception;

public class DeleteExceptions implements ExceptionHandler {

    @Override
    public void catchException( Throwable ex ) {
    }

}
