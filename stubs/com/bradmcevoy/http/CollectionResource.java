// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http;

import java.util.List;

/** A resource with children, found by their names. */
public interface CollectionResource extends Resource {

    List<? extends Resource> getChildren();

}
