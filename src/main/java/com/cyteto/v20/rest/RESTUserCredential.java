/*
 * Defines the credential named "RESTUser", with one shared instance.
 */
package com.cyteto.v20.rest;

import com.cyteto.v20.access.acl.Credential;

public class RESTUserCredential extends Credential {
    
    
    public static final RESTUserCredential CREDENTIAL = new RESTUserCredential();
    
    
    public RESTUserCredential() {
        super( "RESTUser", null );
    }
    
    
}
