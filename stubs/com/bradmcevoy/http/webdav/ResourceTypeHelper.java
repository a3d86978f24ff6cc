// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http.webdav;

import com.bradmcevoy.http.Resource;

import java.util.List;

/** Names the resource types of a resource, as XML elements ("D:" is DAV:, "C:" is CalDAV). */
public interface ResourceTypeHelper {

    List<String> getResourceTypes( Resource resource );

}
