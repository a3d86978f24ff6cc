/*
 * Checked exception for failed service calls that pairs the message, and optionally a cause, with
 * a ServiceCode naming the kind of failure.
 */
package com.cyteto.v20.services;

public class ServiceException extends Exception {

    private static final long serialVersionUID = -2956559115933748119L;

    private ServiceCode code;


    public ServiceException( ServiceCode code, String message ) {
        super( message );
        this.code = code;
    }


    public ServiceException( ServiceCode code, String message, Throwable ex ) {
        super( message, ex );
        this.code = code;
    }


    public ServiceCode getCode() {
        return code;
    }
    
    
}
