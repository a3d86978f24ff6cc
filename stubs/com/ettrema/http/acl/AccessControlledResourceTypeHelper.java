// Stand-in for part of Milton CalDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.ettrema.http.acl;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.webdav.ResourceTypeHelper;

import java.util.List;

/** The served tree has no ACL resource types of its own: the wrapped helper's types are given. */
public class AccessControlledResourceTypeHelper implements ResourceTypeHelper {

    private final ResourceTypeHelper wrapped;

    public AccessControlledResourceTypeHelper( ResourceTypeHelper wrapped ) {
        this.wrapped = wrapped;
    }

    @Override
    public List<String> getResourceTypes( Resource resource ) {
        return wrapped.getResourceTypes( resource );
    }

}
