// Stand-in for part of Milton WebDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.bradmcevoy.http.webdav;

import com.bradmcevoy.http.AuthenticationService;
import com.bradmcevoy.http.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes statuses and multistatus answers. */
public class DefaultWebDavResponseHandler {

    private final ResourceTypeHelper resourceTypeHelper;

    public DefaultWebDavResponseHandler( AuthenticationService authenticationService, ResourceTypeHelper resourceTypeHelper ) {
        this.resourceTypeHelper = resourceTypeHelper;
    }

    public ResourceTypeHelper getResourceTypeHelper() {
        return resourceTypeHelper;
    }

    public void respondStatus( Response response, int status ) {
        response.setStatus( status );
    }

    /**
     * Answers 207 with the given D:response elements.
     */
    public void respondMultiStatus( Response response, CharSequence responses ) throws IOException {
        response.setStatus( 207 );
        response.setContentType( "application/xml; charset=utf-8" );
        OutputStream out = response.getOutputStream();
        out.write( ( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<D:multistatus xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">"
                + responses + "</D:multistatus>" ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * One D:response; properties null gives a 404 answer for the href.
     */
    public static void appendResponse( StringBuilder responses, String href, CharSequence properties ) {
        responses.append( "<D:response><D:href>" ).append( escape( href ) ).append( "</D:href>" );
        if ( properties == null ) {
            responses.append( "<D:status>HTTP/1.1 404 Not Found</D:status>" );
        }
        else {
            responses.append( "<D:propstat><D:prop>" ).append( properties )
                     .append( "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat>" );
        }
        responses.append( "</D:response>" );
    }

    public static String escape( String text ) {
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

}
