/*
 * Exposes one user's calendar as a CalDAV collection whose children are event resources loaded
 * from the backend for a configured time window. getChildren caches that list and reloads only
 * when the backend reports a different timestamp. createNew and update parse incoming iCalendar
 * text and pass its VEvents to the backend, and EventResource reaches update through its parent.
 * All backend calls use the client id taken from the parent folder and the user id given at
 * construction.
 */
package com.cyteto.v20.collab.caldav.milton;

import com.bradmcevoy.http.ReportableResource;
import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.exceptions.BadRequestException;
import com.bradmcevoy.http.exceptions.ConflictException;
import com.bradmcevoy.http.exceptions.NotAuthorizedException;
import com.ettrema.http.CalendarResource;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.collab.BackendManager;
import com.cyteto.v20.collab.caldav.CaldavConfig;
import com.cyteto.v20.collab.icalendar.Event;
import com.cyteto.v20.collab.icalendar.Icalendar;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.TimePeriod;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.component.VEvent;

public class BsmCalendar
    extends AbstractFolder
    implements CalendarResource, ReportableResource {


    /**
     * Null until the first getChildren call, then replaced whenever the backend timestamp changes.
     */
    private List<Resource> calendarEntries;
    private CaldavConfig config;
    private int userId;
    private BackendManager backendManager;
    /**
     * Backend timestamp seen at the last load; it starts at 0, but the null list forces the first
     * load anyway.
     */
    private long timestamp;


    public BsmCalendar( AbstractFolder parent, CaldavConfig config,
                        BackendManager backend, int userId ) {
        // The collection name is always "cal1", and the client id is inherited from the parent
        // folder.
        super( parent.getClientId(), parent, "cal1" );
        this.config = config;
        this.userId = userId;
        this.backendManager = backend;
    }


    @Override
    public String getCalendarDescription() {
        // With a parent named "u42" this yields "Calendar of u42".
        return "Calendar of " + parent.getName();
    }


    @Override
    protected Object clone( AbstractFolder newParent ) {
        // The clone is placed under the given new parent.
        return new BsmCalendar( newParent, config, backendManager, userId );
    }


    @Override
    public List<Resource> getChildren() {
        // Reloads when nothing is cached yet or when the backend timestamp differs from the one
        // seen at the last load; otherwise the cached list is returned as is.
        long backendTimestamp = backendManager.getCalendarBackend(clientId, userId ).getTimestamp();
        if ( calendarEntries == null
                || backendTimestamp != timestamp ) {
            // The timestamp is taken before loading, so a backend change made during the load
            // differs from it and triggers another reload on the next call.
            timestamp = backendTimestamp;
            calendarEntries = loadCalendarEntries();
        }
        return calendarEntries;
    }


    private List<Resource> loadCalendarEntries() {
        NamedPeriod defaultPeriod = config.getDefaultPeriod();
        // With no default period configured, the window falls back to the next month.
        if ( defaultPeriod == null ) {
            defaultPeriod = NamedPeriod.NEXT_MONTH;
        }
        // The window is computed from the current time at load, so it only moves forward when a
        // backend change triggers a reload; events outside it are not listed.
        TimePeriod period = DateUtils.createPeriod( defaultPeriod , new DateTime() );
        List<Event> events = backendManager.getCalendarBackend(clientId, userId).loadEvents( period.getStart(),
                             period.getEnd() );
        List<Resource> icalEvents = new ArrayList<>();
        for ( Event event : events ) {
            // Each wrapper formats its event's iCalendar text when it is built, not when a client
            // requests it.
            icalEvents.add( new EventResource( event, this, backendManager ) );
        }
        return icalEvents;
    }


    @Override
    public Resource createNew( String newName, InputStream inputStream, Long length, String contentType ) throws IOException, ConflictException, NotAuthorizedException, BadRequestException {
        // newName, length and contentType do not affect the result; the new resource is named by
        // the event UID.
        try {
            ComponentList components = parseIcal( inputStream );
            for ( int i = 0; i < components.size(); i++ ) {
                Component component = (Component)components.get( i );
                // Only the first VEvent is created and returned; other components before it are
                // skipped, and anything after it is ignored.
                if ( component instanceof VEvent ) {
                    System.out.println( "*********** ACCEPT =" + component + " " + contentType );
                    Event event = new Event( (VEvent)component );
                    backendManager.getCalendarBackend(clientId, userId).create( event );
                    return new EventResource( event, this, backendManager );
                }
                else {
                    System.out.println( "*********** SKIP =" + component + " " + contentType );
                }
            }
        }
        catch ( ParserException ex ) {
            // Parse, datastore and application failures all surface to the client as a bad request
            // carrying the exception message.
            throw new BadRequestException( ex.getMessage() );
        }
        catch ( DatastoreException ex ) {
            throw new BadRequestException( ex.getMessage() );
        }
        catch ( ApplicationException ex ) {
            throw new BadRequestException( ex.getMessage() );
        }
        // Reached when the body holds no VEvent; nothing is stored in that case.
        return null;
    }


    private ComponentList parseIcal( InputStream inputStream ) throws IOException, ParserException {
        // Decodes the bytes as UTF-8.
        return parseIcal( new InputStreamReader( inputStream, StandardCharsets.UTF_8 ) );
    }


    private ComponentList parseIcal( Reader inputStream ) throws IOException, ParserException {
        Icalendar icalendar = new Icalendar( inputStream );
        Calendar calendar = icalendar.getCalendar();
        return calendar.getComponents();
    }


    public int getUserId() {
        return userId;
    }


    public void update( EventResource eventResource, InputStream inputStream, Long length ) throws IOException {
        try {
            // The whole body is read into a string first, so the same text can be both parsed and
            // stored on the resource.
            String iCalData = FileUtils.readFile( inputStream ).toString();
            ComponentList components = parseIcal( new StringReader( iCalData ) );
            for ( int i = 0; i < components.size(); i++ ) {
                Component component = (Component)components.get( i );
                if ( component instanceof VEvent ) {
                    Event event = new Event( (VEvent)component );
                    // Every VEvent in the body is sent to the backend as an update.
                    backendManager.getCalendarBackend(clientId, userId).update( event );
                    // The resource keeps the full submitted body, not just the one event, so later
                    // reads return exactly what was uploaded.
                    eventResource.setiCalData( iCalData );
                }
            }
        }
        catch ( ParserException ex ) {
            // Checked failures are wrapped as unchecked exceptions, while IOException propagates
            // to EventResource.replaceContent.
            throw new RuntimeException( ex );
        }
        catch ( DatastoreException ex ) {
            throw new RuntimeException( ex );
        }
        catch ( ApplicationException ex ) {
            throw new RuntimeException( ex );
        }
    }

}
