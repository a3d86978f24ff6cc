/*
 * Stores each exception it receives in a list, in the order received. getExceptions returns that
 * list itself.
 */
package com.cyteto.v20.util.exception;

import java.util.ArrayList;
import java.util.List;

public class CollectExceptions implements ExceptionHandler {

    private List<Throwable> exceptions = new ArrayList<Throwable> ();

    public CollectExceptions() {}

    @Override
    public void catchException( Throwable ex ) throws Throwable {
        exceptions.add( ex );
    }

    public List<Throwable> getExceptions() {
        return exceptions;
    }

}
