package com.cyteto.v20.openoffice.connect;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Url connection for debugging: one connection per url is shared by all fetches and stays
 * connected on disconnect, so the office is neither stopped nor restarted between uses.
 */
public class DebugUrlOpenOfficeConnection
        extends UrlConnection {

    private static Map<String, DebugUrlOpenOfficeConnection> connections =
            new HashMap<String, DebugUrlOpenOfficeConnection>();

    private DebugUrlOpenOfficeConnection( String url, File execOOFile ) {
        super( url, execOOFile );
    }

    public static synchronized DebugUrlOpenOfficeConnection getConnection( String url, File execOOFile ) {
        DebugUrlOpenOfficeConnection connection = connections.get( url );
        if ( connection == null ) {
            connection = new DebugUrlOpenOfficeConnection( url, execOOFile );
            connections.put( url, connection );
        }
        return connection;
    }

    @Override
    public void disconnect() {
        // kept open for the next fetch
    }

}
