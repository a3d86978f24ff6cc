// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http.exceptions;

import com.bradmcevoy.http.Resource;

/** A failure of a resource, answered with an HTTP status. */
public abstract class MiltonException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Resource resource;

    private final int status;

    protected MiltonException( int status, Resource resource, String message ) {
        super( message );
        this.status = status;
        this.resource = resource;
    }

    public Resource getResource() {
        return resource;
    }

    public int getStatus() {
        return status;
    }

}
