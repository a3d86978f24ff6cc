// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http.exceptions;

import com.bradmcevoy.http.Resource;

/** Answered with 403. */
public class NotAuthorizedException extends MiltonException {

    private static final long serialVersionUID = 1L;

    public NotAuthorizedException( Resource resource ) {
        super( 403, resource, null );
    }

}
