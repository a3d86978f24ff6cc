// Stand-in for part of Milton CalDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.ettrema.http;

import com.bradmcevoy.http.CollectionResource;

/** The scheduling inbox of a principal. */
public interface SchedulingInboxResource extends CollectionResource {

}
