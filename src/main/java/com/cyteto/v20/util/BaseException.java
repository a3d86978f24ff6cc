/*
 * Declares the platform's root exception, whose constructors hand an optional root cause and an
 * optional LocalizeableObject message straight to BsmException.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 *  Root exception class of the platform. */
public class BaseException extends BsmException {
    

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the class's serial
     * form stays the same.
     */
    private static final long serialVersionUID = 3434944134606429766L;
    
    
    //
    // Constructor
    //


    public BaseException() {
        super();
    }


    public BaseException( LocalizeableObject localizedMessage ) {
        super( localizedMessage );
    }

    public BaseException( Throwable rootCause ) {
        super( rootCause );
    }


    public BaseException( Throwable rootCause, LocalizeableObject localizedMessage ) {
        super( rootCause, localizedMessage );
    }


} // end of class
