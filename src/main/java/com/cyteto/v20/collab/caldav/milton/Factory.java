/*
 * Lazily creates one shared resolver, whose root ClientsFolder is built from the component
 * application and CalDAV config of id "0". It answers each request by walking that tree one path
 * segment at a time. Segments before the first "cal" are ignored, and a path without one resolves
 * to null.
 */
package com.cyteto.v20.collab.caldav.milton;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.ResourceFactory;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.collab.BackendManager;
import com.cyteto.v20.collab.caldav.CaldavConfig;

/**
 * Resolves request paths in the CalDAV tree: the path part after the segment "cal" (the servlet's mapping) names
 * client, "users", user id, "calendars", calendar and event, one segment each.
 */
public class Factory implements ResourceFactory {

    public static final String ROOT = "cal";

    private static Factory instance;

    private ClientsFolder clientsFolder;


    private Factory() {
        BackendManager backendManager = new ComponentApplication( "0" ).getComponentOfType( BackendManager.class );
        clientsFolder = new ClientsFolder( null, ROOT, CaldavConfig.getInstance( "0" ), backendManager );
    }


    public static synchronized Factory getInstance() {
        if ( instance == null ) {
            instance = new Factory();
        }
        return instance;
    }


    @Override
    public Resource getResource( String host, String path ) {
        // For example, "/app/cal/acme/users" splits into "", "app", "cal", "acme" and "users". The
        // walk starts after "cal", asking clientsFolder for "acme" and then that folder for
        // "users".
        String[] segments = path.split( "/" );
        int i = 0;
        while ( i < segments.length && !segments[i].equals( ROOT ) ) {
            i++;
        }
        if ( i == segments.length ) {
            return null;
        }
        Resource resource = clientsFolder;
        for ( i++; i < segments.length && resource != null; i++ ) {
            // Empty segments from doubled slashes are skipped. Meeting a non-folder before the
            // last segment ends the walk with null.
            if ( segments[i].isEmpty() ) {
                continue;
            }
            resource = resource instanceof AbstractFolder ? ( (AbstractFolder)resource ).child( segments[i] ) : null;
        }
        return resource;
    }

}
