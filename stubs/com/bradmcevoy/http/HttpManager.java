// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http;

import com.bradmcevoy.http.exceptions.MiltonException;
import com.bradmcevoy.http.webdav.DefaultWebDavResponseHandler;

import java.io.IOException;

/** Finds the resource of a request and lets the first protocol that knows the method handle it. */
public class HttpManager {

    private final ResourceFactory resourceFactory;

    private final DefaultWebDavResponseHandler responseHandler;

    private final ProtocolHandlers protocols;

    public HttpManager( ResourceFactory resourceFactory, DefaultWebDavResponseHandler responseHandler, ProtocolHandlers protocols ) {
        this.resourceFactory = resourceFactory;
        this.responseHandler = responseHandler;
        this.protocols = protocols;
    }

    public void process( Request request, Response response ) throws IOException {
        Resource resource = resourceFactory.getResource( request.getHeader( "Host" ), request.getAbsolutePath() );
        try {
            for ( HttpExtension protocol : protocols.getHandlers() ) {
                if ( protocol.process( this, request, response, resource ) ) {
                    return;
                }
            }
            responseHandler.respondStatus( response, 405 );
        }
        catch ( MiltonException ex ) {
            responseHandler.respondStatus( response, ex.getStatus() );
        }
    }

    public ResourceFactory getResourceFactory() {
        return resourceFactory;
    }

    public ProtocolHandlers getProtocols() {
        return protocols;
    }

}
