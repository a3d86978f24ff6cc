// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http;

/** A collection that answers REPORT requests. */
public interface ReportableResource extends Resource {

}
