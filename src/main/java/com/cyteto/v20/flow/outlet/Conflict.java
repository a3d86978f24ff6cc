/*
 * Defines enums for conflict type, standing resolution, one-time resolution and markers.
 * SyncConfig uses Resolution with MARK_SOURCE as its default. As a server component it builds a
 * collection of OneTimeResolution names on construction. Its start, stop and reload methods do
 * nothing.
 */
package com.cyteto.v20.flow.outlet;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;

import java.io.Serializable;

import org.picocontainer.Startable;

public class Conflict implements Startable, ServerComponent, Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        NONE,
        SOURCE_CHANGED,
        TARGET_CHANGED,
        BOTH_CHANGED
    }

    public enum Resolution {
        NONE,
        MARK_SOURCE,
        MARK_TARGET,
        OVERWRITE,
        OVERWRITE_IF_NEWER
    }

    public enum OneTimeResolution {
        NONE,
        OVERWRITE_LOCAL,
        OVERWRITE_REMOTE
    }

    public enum Marker {
        UnresolvedConflict,
        DeletedInRemoteSystem
    }


    public Conflict( ServerCollectionManager scm ) {
        // The collection is built from scm and filled in declaration order: NONE, OVERWRITE_LOCAL,
        // OVERWRITE_REMOTE. No reference to it is kept.
        SimpleServerCollection ocSyncOneTimeResolution = new SimpleServerCollection( scm, "OneTimeResolution" );
        for ( OneTimeResolution otr: OneTimeResolution.values() ) {
            ocSyncOneTimeResolution.add( otr.name() );
        }
    }


    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void reload() {
    }

}
