// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http.exceptions;

import com.bradmcevoy.http.Resource;

/** Answered with 400. */
public class BadRequestException extends MiltonException {

    private static final long serialVersionUID = 1L;

    public BadRequestException( String reason ) {
        super( 400, null, reason );
    }

    public BadRequestException( Resource resource ) {
        super( 400, resource, null );
    }

    public BadRequestException( Resource resource, String reason ) {
        super( 400, resource, reason );
    }

}
