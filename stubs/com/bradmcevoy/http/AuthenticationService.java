// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http;

/** Sign-in for requests: plain, every request is let through. */
public class AuthenticationService {

    public boolean authenticate( Request request ) {
        return true;
    }

}
