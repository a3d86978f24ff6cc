/*
 * Catches Velocity template events and reports null references through the application's error
 * log, while method exceptions are rethrown unchanged; both logging methods use the application
 * held in the field, which can be replaced after construction.
 */
package com.cyteto.v20.gui.cgi.util;

import com.cyteto.v20.application.Application;

import org.apache.velocity.app.event.EventCartridge;

public class VelocityProblemHandler extends EventCartridge {

    private Application application;

    public Application getApplication() {
        return application;
    }

    public void setApplication( Application application ) {
        this.application = application;
    }

    public VelocityProblemHandler( Application application ) {
        this.application = application;
    }

    /**
     * Logs only when the value is null, and always returns the value unchanged so that insertion
     * goes on.
     */
    public Object referenceInsert( String reference, Object value ) {
        if( value == null ) {
            application.logError( "Velocity template problem: Null reference found for: " + reference );
        }
        return value;
    }

    /**
     * Logs the right-hand side of every reported null set and answers true.
     */
    public boolean shouldLogOnNullSet( String lhs, String rhs ) {
        application.logError( "Velocity template problem: Null reference in #set expression: " + rhs );
        return true;
    }

    /**
     * Rethrowing lets the exception propagate out of template rendering instead of being
     * swallowed.
     */
    public Object methodException( Class clazz, String method, Exception ex ) throws Exception {
        throw ex;
    }

}
