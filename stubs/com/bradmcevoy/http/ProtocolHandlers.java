// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http;

import java.util.ArrayList;
import java.util.List;

/** The protocols, asked in order. */
public class ProtocolHandlers {

    private final List<HttpExtension> handlers;

    public ProtocolHandlers( List<HttpExtension> handlers ) {
        this.handlers = new ArrayList<HttpExtension>( handlers );
    }

    public List<HttpExtension> getHandlers() {
        return handlers;
    }

}
