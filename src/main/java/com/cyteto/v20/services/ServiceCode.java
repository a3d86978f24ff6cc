/*
 * Outcome codes for service calls, each with a fixed human-readable description; ServiceException
 * carries one, and WebServiceCode mirrors them by constant name.
 */
package com.cyteto.v20.services;

public enum ServiceCode {

    LoginFailed( "Login to session failed (wrong password?)" ),
    XmlError( "Error in Xml code" ),
    Timeout( "Session has timed out" ),
    NoSession( "Wrong session id or no session (not logged in)" ),
    Ok( "Operation returned with success" );
    
    
    private String description;


    private ServiceCode( String description ) {
        this.description = description;
    }


    public String getDescription() {
        return description;
    }
    
}
