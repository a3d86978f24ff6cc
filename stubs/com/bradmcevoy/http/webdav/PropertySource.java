// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http.webdav;

import com.bradmcevoy.http.Resource;

/** Adds properties, as XML elements, to the PROPFIND answer for a resource. */
public interface PropertySource {

    void appendProperties( Resource resource, StringBuilder properties );

}
