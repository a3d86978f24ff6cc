// Stand-in for part of Milton CalDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.ettrema.http;

import com.bradmcevoy.http.CollectionResource;

/** A calendar collection. */
public interface CalendarResource extends CollectionResource {

    String getCalendarDescription();

}
