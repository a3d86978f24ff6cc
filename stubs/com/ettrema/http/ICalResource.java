// Stand-in for part of Milton CalDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.ettrema.http;

import com.bradmcevoy.http.GetableResource;

/** A calendar object, served as iCalendar text. */
public interface ICalResource extends GetableResource {

    String getICalData();

}
