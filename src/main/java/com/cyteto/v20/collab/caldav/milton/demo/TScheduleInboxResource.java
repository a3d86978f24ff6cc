/*
 * Marks a folder resource as a scheduling inbox by implementing SchedulingInboxResource;
 * construction is left entirely to TFolderResource.
 */
package com.cyteto.v20.collab.caldav.milton.demo;

import com.ettrema.http.SchedulingInboxResource;

/**
 * Represents the scheduling inbox resource
 *
 */
public class TScheduleInboxResource extends TFolderResource implements SchedulingInboxResource {

    public TScheduleInboxResource(TFolderResource parent, String name) {
        super( parent, name );
    }

}
