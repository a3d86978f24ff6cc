// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http;

import com.bradmcevoy.http.exceptions.BadRequestException;
import com.bradmcevoy.http.exceptions.ConflictException;
import com.bradmcevoy.http.exceptions.NotAuthorizedException;

import java.io.InputStream;

/** A resource whose content a PUT replaces. */
public interface ReplaceableResource extends Resource {

    void replaceContent( InputStream in, Long length ) throws BadRequestException, ConflictException, NotAuthorizedException;

}
