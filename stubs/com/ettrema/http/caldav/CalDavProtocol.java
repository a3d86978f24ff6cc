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
import com.bradmcevoy.http.exceptions.BadRequestException;
import com.bradmcevoy.http.webdav.DefaultWebDavResponseHandler;
import com.bradmcevoy.http.webdav.WebDavProtocol;
import com.ettrema.http.CalendarResource;
import com.ettrema.http.ICalResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.component.VEvent;

/**
 * REPORT: calendar-multiget answers the named calendar objects, any other report (calendar-query)
 * the calendar objects of the collection, those with an event in its time-range where it names one.
 * Adds calendar-description to PROPFIND.
 */
public class CalDavProtocol implements HttpExtension {

    private static final Pattern HREF = Pattern.compile( "<(?:\\w+:)?href>\\s*([^<]*?)\\s*</(?:\\w+:)?href>" );

    private static final Pattern TIME_RANGE = Pattern.compile( "<(?:\\w+:)?time-range\\b([^>]*)>" );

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
    public boolean process( HttpManager manager, Request request, Response response, Resource resource ) throws IOException, BadRequestException {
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
        // Any body holding the text calendar-multiget is taken as that report without parsing the
        // XML, and each answer gives getetag and calendar-data, unlike CalDAV (RFC 4791), where
        // the report's prop element names the properties to return.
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
            // Only the first time-range of the body is used, whatever component filter it sits in.
            Matcher timeRange = TIME_RANGE.matcher( body );
            boolean filtered = timeRange.find();
            Date start = filtered ? date( timeRange.group( 1 ), "start" ) : null;
            Date end = filtered ? date( timeRange.group( 1 ), "end" ) : null;
            for ( Resource child : ( (CollectionResource) resource ).getChildren() ) {
                if ( child instanceof ICalResource && ( !filtered || hasEventIn( ( (ICalResource) child ).getICalData(), start, end ) ) ) {
                    appendCalendarData( responses, base + child.getName(), child );
                }
            }
        }
        responseHandler.respondMultiStatus( response, responses );
        return true;
    }

    /**
     * The UTC time of the time-range attribute of that name, or null where it is absent.
     */
    private static Date date( String attributes, String name ) throws BadRequestException {
        Matcher matcher = Pattern.compile( "\\b" + name + "\\s*=\\s*\"([^\"]*)\"" ).matcher( attributes );
        try {
            return matcher.find() ? new DateTime( matcher.group( 1 ) ) : null;
        }
        catch ( ParseException ex ) {
            throw new BadRequestException( ex.getMessage() );
        }
    }

    /**
     * Whether an event of the calendar data overlaps the range from start (or ever) to end (or ever).
     */
    private static boolean hasEventIn( String data, Date start, Date end ) {
        try {
            // Only VEVENT components are tested, and a recurring event only by its own start and
            // end, while RFC 4791 matches a time-range against each instance of a recurrence and
            // against other components such as VTODO.
            for ( Object component : new CalendarBuilder().build( new StringReader( data ) ).getComponents( Component.VEVENT ) ) {
                VEvent event = (VEvent) component;
                Date eventStart = event.getStartDate().getDate();
                // An event whose end date is null becomes a point at its start, which never
                // matches a range starting at that same instant, though RFC 4791 counts such an
                // event as in the range.
                Date eventEnd = event.getEndDate() == null ? eventStart : event.getEndDate().getDate();
                if ( ( end == null || eventStart.before( end ) ) && ( start == null || eventEnd.after( start ) ) ) {
                    return true;
                }
            }
        }
        catch ( IOException | ParserException ex ) {
            // data that does not parse holds no event
        }
        return false;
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
