/*
 * Represents one calendar event as a CalDAV resource named by its UID. The resource holds the
 * event's iCalendar text in memory and serves it on reads. Replace and delete calls go to the
 * parent BsmCalendar or to that user's calendar backend.
 */
package com.cyteto.v20.collab.caldav.milton;

import com.bradmcevoy.http.Range;
import com.bradmcevoy.http.ReplaceableResource;
import com.bradmcevoy.http.exceptions.BadRequestException;
import com.bradmcevoy.http.exceptions.ConflictException;
import com.bradmcevoy.http.exceptions.NotAuthorizedException;
import com.ettrema.http.ICalResource;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.collab.BackendManager;
import com.cyteto.v20.collab.icalendar.Event;
import com.cyteto.v20.collab.icalendar.Icalendar;
import com.cyteto.v20.collab.icalendar.Method;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class EventResource
    extends AbstractResource
    implements ICalResource, ReplaceableResource {

    private String iCalData;
    private String uniqueId;
    private BackendManager backendManager;


    /**
     * This constructor leaves iCalData null until setiCalData is called; sendContent depends on it
     * being set.
     */
    public EventResource( BsmCalendar parent, String uniqueId, BackendManager backendManager ) {
        super( parent.getClientId(), parent, uniqueId );
        this.secure = true;
        this.uniqueId = uniqueId;
        this.backendManager = backendManager;
    }


    public EventResource( Event event, BsmCalendar parent, BackendManager backendManager ) {
        // The UID serves as both the resource name and its unique id.
        this( parent, event.getUid(), backendManager );
        // The event is wrapped alone in a PUBLISH calendar, and the formatted text is cached for
        // sendContent.
        Icalendar icalendar = new Icalendar( Method.PUBLISH );
        icalendar.add( event );
        setiCalData( icalendar.format() );
    }


    @Override
    protected Object clone( AbstractFolder newParent ) {
        // The new parent must be a BsmCalendar, or the cast throws ClassCastException.
        EventResource e = new EventResource( (BsmCalendar)newParent, uniqueId, backendManager );
        e.setiCalData( iCalData );
        return e;
    }


    @Override
    public void sendContent( OutputStream out, Range range, Map<String, String> params, String contentType ) throws IOException, NotAuthorizedException, BadRequestException {
        // Encodes as UTF-8 and ignores the requested range, so the full
        // body is always written.
        out.write( iCalData.getBytes( "UTF-8" ) );
    }


    @Override
    public String getContentType( String accepts ) {
        return "text/calendar";
    }


    public String getICalData() {
        return iCalData;
    }


    public void setiCalData( String iCalData ) {
        this.iCalData = iCalData;
    }


    @Override
    public String getUniqueId() {
        return uniqueId;
    }


    @Override
    public void delete() throws NotAuthorizedException, ConflictException, BadRequestException {
        try {
            // The user id comes from the parent calendar, so the parent must be a BsmCalendar.
            backendManager.getCalendarBackend(clientId, ((BsmCalendar)parent).getUserId()).delete( getUniqueId() );
        }
        catch ( DataNotFoundException ex ) {
            // Not-found and datastore errors become a bad request, access errors become
            // not-authorized, and other application errors become a conflict.
            throw new BadRequestException( this, ex.getMessage() );
        }
        catch ( DatastoreException ex ) {
            throw new BadRequestException( this, ex.getMessage() );
        }
        catch ( AccessException ex ) {
            throw new NotAuthorizedException( this );
        }
        catch ( ApplicationException ex ) {
            throw new ConflictException( this, ex.getMessage() );
        }
    }


    @Override
    public void replaceContent( InputStream in, Long length ) throws BadRequestException, ConflictException, NotAuthorizedException {
        // The parent parses the body, updates the backend and stores the new text on this
        // resource.
        try {
            ( (BsmCalendar)parent ).update( this, in, length );
        }
        catch ( IOException ex ) {
            // Only read failures are mapped here, while parse and backend failures arrive as
            // unchecked exceptions from update.
            throw new BadRequestException( this, ex.getMessage() );
        }
    }


    @Override
    public String toString() {
        // The name is the event UID.
        return name;
    }

}
