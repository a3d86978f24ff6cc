/*
 * Acts as a principal's scheduling inbox: a SimpleFolder that takes its client id from its parent
 * folder.
 */
package com.cyteto.v20.collab.caldav.milton;

import com.ettrema.http.SchedulingInboxResource;

public class ScheduleInbox extends SimpleFolder implements SchedulingInboxResource {

    public ScheduleInbox( AbstractFolder parent, String name ) {
        super( parent.getClientId(), parent, name );
    }

}
