// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http.http11;

import com.bradmcevoy.http.DeletableResource;
import com.bradmcevoy.http.GetableResource;
import com.bradmcevoy.http.HandlerHelper;
import com.bradmcevoy.http.HttpExtension;
import com.bradmcevoy.http.HttpManager;
import com.bradmcevoy.http.PutableResource;
import com.bradmcevoy.http.ReplaceableResource;
import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.Response;
import com.bradmcevoy.http.exceptions.MiltonException;
import com.bradmcevoy.http.webdav.DefaultWebDavResponseHandler;
import com.bradmcevoy.http.webdav.WebDavProtocol;

import java.io.IOException;
import java.util.HashMap;

/** OPTIONS, GET, HEAD, PUT and DELETE. */
public class Http11Protocol implements HttpExtension {

    private final DefaultWebDavResponseHandler responseHandler;

    private final HandlerHelper handlerHelper;

    public Http11Protocol( DefaultWebDavResponseHandler responseHandler, HandlerHelper handlerHelper ) {
        this.responseHandler = responseHandler;
        this.handlerHelper = handlerHelper;
    }

    @Override
    public boolean process( HttpManager manager, Request request, Response response, Resource resource ) throws IOException, MiltonException {
        String method = request.getMethod();
        if ( method.equals( "OPTIONS" ) ) {
            StringBuilder levels = new StringBuilder();
            for ( HttpExtension protocol : manager.getProtocols().getHandlers() ) {
                if ( protocol.getDavLevel() != null ) {
                    levels.append( levels.length() == 0 ? "" : ", " ).append( protocol.getDavLevel() );
                }
            }
            response.setHeader( "DAV", levels.toString() );
            response.setHeader( "Content-Length", "0" );
            responseHandler.respondStatus( response, 200 );
            return true;
        }
        if ( !method.equals( "GET" ) && !method.equals( "HEAD" ) && !method.equals( "PUT" ) && !method.equals( "DELETE" ) ) {
            return false;
        }
        if ( !handlerHelper.isAuthorised( request ) ) {
            responseHandler.respondStatus( response, 401 );
        }
        else if ( method.equals( "PUT" ) ) {
            put( manager, request, response, resource );
        }
        else if ( resource == null ) {
            responseHandler.respondStatus( response, 404 );
        }
        else if ( method.equals( "DELETE" ) ) {
            if ( resource instanceof DeletableResource ) {
                ( (DeletableResource) resource ).delete();
                responseHandler.respondStatus( response, 204 );
            }
            else {
                responseHandler.respondStatus( response, 405 );
            }
        }
        else if ( resource instanceof GetableResource ) {
            GetableResource getable = (GetableResource) resource;
            String contentType = getable.getContentType( request.getHeader( "Accept" ) );
            response.setContentType( contentType );
            response.setHeader( "ETag", WebDavProtocol.etag( resource ) );
            responseHandler.respondStatus( response, 200 );
            if ( method.equals( "GET" ) ) {
                // Passes a null range and an empty parameter map, so a Range header and the query
                // parameters never reach the resource; Milton's own GET handling passes the
                // request's parameters and can serve byte ranges.
                getable.sendContent( response.getOutputStream(), null, new HashMap<String, String>(), contentType );
            }
        }
        else {
            responseHandler.respondStatus( response, 405 );
        }
        return true;
    }

    /**
     * Replaces the content of an existing resource, or has the parent collection create it.
     */
    private void put( HttpManager manager, Request request, Response response, Resource resource ) throws IOException, MiltonException {
        String length = request.getHeader( "Content-Length" );
        Long contentLength = length == null ? null : Long.valueOf( length );
        if ( resource instanceof ReplaceableResource ) {
            ( (ReplaceableResource) resource ).replaceContent( request.getInputStream(), contentLength );
            responseHandler.respondStatus( response, 204 );
            return;
        }
        if ( resource != null ) {
            responseHandler.respondStatus( response, 405 );
            return;
        }
        String path = request.getAbsolutePath();
        int slash = path.lastIndexOf( '/' );
        Resource parent = manager.getResourceFactory().getResource( request.getHeader( "Host" ), path.substring( 0, Math.max( slash, 0 ) ) );
        if ( !( parent instanceof PutableResource ) ) {
            responseHandler.respondStatus( response, 409 );
            return;
        }
        Resource created = ( (PutableResource) parent ).createNew( path.substring( slash + 1 ), request.getInputStream(), contentLength, request.getHeader( "Content-Type" ) );
        if ( created == null ) {
            responseHandler.respondStatus( response, 400 );
        }
        else {
            response.setHeader( "ETag", WebDavProtocol.etag( created ) );
            responseHandler.respondStatus( response, 201 );
        }
    }

    @Override
    public String getDavLevel() {
        return null;
    }

}
