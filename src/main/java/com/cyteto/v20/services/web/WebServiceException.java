/*
 * Web-facing form of a ServiceException: keeps its message and its cause, and converts its code to
 * the WebServiceCode with the same name.
 */
package com.cyteto.v20.services.web;

import com.cyteto.v20.services.ServiceException;

public class WebServiceException extends Exception {


    private static final long serialVersionUID = 4140057431472934008L;
    
    public WebServiceCode code;
    
    
    public WebServiceException( ServiceException ex ) {
        super( ex.getMessage(), ex.getCause() );
        this.code = WebServiceCode.forCode( ex.getCode() );
    }


}
