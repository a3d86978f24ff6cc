// Stand-in for part of Milton CalDAV 1.x, which no registry serves: the members this project calls, served by a small WebDAV/CalDAV engine of its own.
package com.ettrema.http.caldav;

import com.bradmcevoy.http.CollectionResource;
import com.bradmcevoy.http.HandlerHelper;
import com.bradmcevoy.http.HttpExtension;
import com.bradmcevoy.http.HttpManager;
import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.ResourceFactory;
import com.bradmcevoy.http.Response;
import com.bradmcevoy.http.webdav.DefaultWebDavResponseHandler;
import com.bradmcevoy.http.webdav.WebDavProtocol;
import com.ettrema.http.CalendarResource;
import com.ettrema.http.ICalResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * REPORT: calendar-multiget answers the named calendar objects, any other report (calendar-query)
 * all calendar objects of the collection, without filtering. Adds calendar-description to PROPFIND.
 */
public class CalDavProtocol implements HttpExtension {

    private static final Pattern HREF = Pattern.compile( "<(?:\\w+:)?href>\\s*([^<]*?)\\s*</(?:\\w+:)?href>" );

    private final ResourceFactory resourceFactory;

    private final DefaultWebDavResponseHandler responseHandler;

    private final HandlerHelper handlerHelper;

    public CalDavProtocol( ResourceFactory resourceFactory, DefaultWebDavResponseHandler responseHandler, HandlerHelper handlerHelper, WebDavProtocol webDavProtocol ) {
        this.resourceFactory = resourceFactory;
        this.responseHandler = responseHandler;
        this.handlerHelper = handlerHelper;
        webDavProtocol.addPropertySource( ( resource, properties ) -> {
            if ( resource instanceof CalendarResource ) {
                properties.append( "<C:calendar-description>" )
                          .append( DefaultWebDavResponseHandler.escape( ( (CalendarResource) resource ).getCalendarDescription() ) )
                          .append( "</C:calendar-description>" );
            }
        } );
    }

    @Override
    public boolean process( HttpManager manager, Request request, Response response, Resource resource ) throws IOException {
        if ( !"REPORT".equals( request.getMethod() ) ) {
            return false;
        }
        if ( !handlerHelper.isAuthorised( request ) ) {
            responseHandler.respondStatus( response, 401 );
            return true;
        }
        if ( resource == null ) {
            responseHandler.respondStatus( response, 404 );
            return true;
        }
        String body = read( request.getInputStream() );
        StringBuilder responses = new StringBuilder();
        if ( body.contains( "calendar-multiget" ) ) {
            Matcher matcher = HREF.matcher( body );
            while ( matcher.find() ) {
                String href = URLDecoder.decode( matcher.group( 1 ), "UTF-8" );
                appendCalendarData( responses, href, resourceFactory.getResource( request.getHeader( "Host" ), href ) );
            }
        }
        else if ( resource instanceof CollectionResource ) {
            String path = request.getAbsolutePath();
            String base = path.endsWith( "/" ) ? path : path + "/";
            for ( Resource child : ( (CollectionResource) resource ).getChildren() ) {
                if ( child instanceof ICalResource ) {
                    appendCalendarData( responses, base + child.getName(), child );
                }
            }
        }
        responseHandler.respondMultiStatus( response, responses );
        return true;
    }

    private static void appendCalendarData( StringBuilder responses, String href, Resource resource ) {
        if ( !( resource instanceof ICalResource ) ) {
            DefaultWebDavResponseHandler.appendResponse( responses, href, null );
            return;
        }
        String data = ( (ICalResource) resource ).getICalData();
        DefaultWebDavResponseHandler.appendResponse( responses, href,
                "<D:getetag>" + DefaultWebDavResponseHandler.escape( WebDavProtocol.etag( resource ) ) + "</D:getetag>"
                + "<C:calendar-data>" + DefaultWebDavResponseHandler.escape( data == null ? "" : data ) + "</C:calendar-data>" );
    }

    private static String read( InputStream in ) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for ( int n; ( n = in.read( buffer ) ) > 0; ) {
            bytes.write( buffer, 0, n );
        }
        return new String( bytes.toByteArray(), StandardCharsets.UTF_8 );
    }

    @Override
    public String getDavLevel() {
        return "calendar-access";
    }

}
