/*
 * Scheduling outbox folder that takes its client id from its parent, which must not be null.
 */
package com.cyteto.v20.collab.caldav.milton;

import com.ettrema.http.SchedulingOutboxResource;

public class ScheduleOutbox extends SimpleFolder implements SchedulingOutboxResource {

    public ScheduleOutbox( AbstractFolder parent, String name ) {
        super( parent.getClientId(), parent, name );
    }

}
