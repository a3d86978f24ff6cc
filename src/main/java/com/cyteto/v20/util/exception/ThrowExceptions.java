/*
 * Rethrows every exception it receives, unchanged, to the caller.
 */
package com.cyteto.v20.util.exception;

public class ThrowExceptions implements ExceptionHandler {

    @Override
    public void catchException( Throwable ex ) throws Throwable {
        throw ex;
    }

}
