// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http;

/** Checks shared by the protocol handlers before they act on a resource. */
public class HandlerHelper {

    private final AuthenticationService authenticationService;

    public HandlerHelper( AuthenticationService authenticationService ) {
        this.authenticationService = authenticationService;
    }

    public boolean isAuthorised( Request request ) {
        return authenticationService.authenticate( request );
    }

}
