// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http.webdav;

import com.bradmcevoy.http.CollectionResource;
import com.bradmcevoy.http.Resource;

import java.util.ArrayList;
import java.util.List;

/** Collections are of type collection. */
public class WebDavResourceTypeHelper implements ResourceTypeHelper {

    @Override
    public List<String> getResourceTypes( Resource resource ) {
        List<String> types = new ArrayList<String>();
        if ( resource instanceof CollectionResource ) {
            types.add( "<D:collection/>" );
        }
        return types;
    }

}
