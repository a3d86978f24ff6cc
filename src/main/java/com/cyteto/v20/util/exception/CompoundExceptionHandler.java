/*
 * Holds the ExceptionFormatter targets it is given. Each caught exception goes to the static
 * ExceptionFormatter.catchException once per target, so nothing happens when no target was added.
 */
package com.cyteto.v20.util.exception;

import java.util.ArrayList;
import java.util.List;

public class CompoundExceptionHandler implements ExceptionHandler {

    private List<ExceptionFormatter> targets = new ArrayList<ExceptionFormatter> ();

    public CompoundExceptionHandler() {}

    public void add( ExceptionFormatter target ) {
        targets.add( target );
    }

    @Override
    public void catchException( Throwable ex ) throws Throwable {
        for( ExceptionFormatter target : targets ) {
            ExceptionFormatter.catchException( ex );
        }
    }

}
