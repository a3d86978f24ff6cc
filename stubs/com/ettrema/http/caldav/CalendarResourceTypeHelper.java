// Stand-in for part of Milton CalDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.ettrema.http.caldav;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.webdav.ResourceTypeHelper;
import com.ettrema.http.CalendarResource;
import com.ettrema.http.SchedulingInboxResource;
import com.ettrema.http.SchedulingOutboxResource;

import java.util.List;

/** Adds the CalDAV types to those of the wrapped helper. */
public class CalendarResourceTypeHelper implements ResourceTypeHelper {

    private final ResourceTypeHelper wrapped;

    public CalendarResourceTypeHelper( ResourceTypeHelper wrapped ) {
        this.wrapped = wrapped;
    }

    @Override
    public List<String> getResourceTypes( Resource resource ) {
        List<String> types = wrapped.getResourceTypes( resource );
        if ( resource instanceof CalendarResource ) {
            types.add( "<C:calendar/>" );
        }
        if ( resource instanceof SchedulingInboxResource ) {
            types.add( "<C:schedule-inbox/>" );
        }
        if ( resource instanceof SchedulingOutboxResource ) {
            types.add( "<C:schedule-outbox/>" );
        }
        return types;
    }

}
