// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http;

/** Finds the resource of a request path, or null. */
public interface ResourceFactory {

    Resource getResource( String host, String path );

}
