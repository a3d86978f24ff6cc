// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http;

import com.bradmcevoy.http.exceptions.MiltonException;

import java.io.IOException;

/** A protocol: handles the methods it knows. */
public interface HttpExtension {

    /**
     * Handles the request and returns true, or returns false for a method this protocol does
     * not know. The resource is null when the path names none.
     */
    boolean process( HttpManager manager, Request request, Response response, Resource resource ) throws IOException, MiltonException;

    /** The word this protocol adds to the DAV header of OPTIONS, or null. */
    String getDavLevel();

}
