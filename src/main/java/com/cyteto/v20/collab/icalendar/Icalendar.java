/*
 * Holds one iCalendar object, either parsed from text at construction or assembled from buffered
 * components and a method. The parsing constructors fill the cached Calendar through ical4j's
 * CalendarBuilder and leave the method null and the buffer empty. add() appends to the buffer and
 * drops the cache; toIcal() rebuilds the Calendar from the method and buffer only when the cache
 * is null, turning each Event into a VEvent and appending a VTIMEZONE. Each format() overload goes
 * through toIcal(), so formatting is what triggers a build, while getCalendar() returns the cache
 * as it stands.
 */
package com.cyteto.v20.collab.icalendar;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.BsmVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

/**
 * Represents a iCalendar object
 *
 */
public class Icalendar {

    private Calendar calendar;
    private Method method;
    private List<Component> buffer = new ArrayList<Component>();

    /**
     * The calendar stays null until the first format call builds it.
     */
    public Icalendar( Method method ) {
        this.method = method;
    }

    /**
     * The text is parsed at once, so malformed input fails here with ParserException. The method
     * stays null, and a rebuild after add() needs one.
     */
    public Icalendar( Reader icalData ) throws IOException, ParserException {
        CalendarBuilder calendarBuilder = new CalendarBuilder();
        calendar = calendarBuilder.build( icalData );
    }

    public Icalendar( String icalData ) throws IOException, ParserException {
        this( new StringReader( icalData ) );
    }

    /**
     *
     * TODO RFC 2446: A response shall not specify more than one iCalendar component.
     * @param component
     */
    public void add( Component component ) {
        // Components keep their insertion order, and the same component can be added more than
        // once.
        buffer.add( component );
        calendar = null; // force recalculation of cal
    }

    private Calendar toIcal() {
        // A build happens only when the cache is empty, so repeated format calls reuse the same
        // Calendar until add() clears it.
        if ( calendar == null ) {
            calendar = new Calendar();
            calendar.getProperties().add( new ProdId( "-//Example Vendor//bsm-" + BsmVersion.getName() + "//EN" ) );
            calendar.getProperties().add( Version.VERSION_2_0 );
            calendar.getProperties().add( CalScale.GREGORIAN );
            // The enum name becomes the METHOD value, for example REQUEST gives METHOD:REQUEST.
            // The method must be non-null here.
            calendar.getProperties().add( new net.fortuna.ical4j.model.property.Method( method.name() ) );
            for ( Component component: buffer ) {
                // Components of any other type are skipped without output.
                if ( component.getType() == ComponentType.Id.Event ) {
                    Event event = (Event)component;
                    VEvent vEvent = new VEvent( new DateTime( event.getStart() ), event.getSummary() );
                    PropertyList properties = vEvent.getProperties();
                    // Each optional property is added only when the event field is non-null.
                    // Duration minutes are converted through createDurFromMinutes.
                    if ( event.getDurationMinutes() != null ) {
                        vEvent.getProperties().add( new Duration( createDurFromMinutes( event.getDurationMinutes() ) ) );
                    }
                    if ( event.getEnd() != null ) {
                        vEvent.getProperties().add( new DtEnd( new DateTime( event.getEnd() ) ) );
                    }
                    if ( event.getLocation() != null ) {
                        properties.add( new Location( event.getLocation() ) );
                    }
                    if ( event.getDescription() != null ) {
                        properties.add( new Description( event.getDescription() ) );
                    }
                    if ( event.getUid() != null ) {
                        properties.add( new Uid( event.getUid() ) );
                    }
                    CalAddress organizer = event.getOrganizer();
                    if ( organizer != null ) {
                        // An organizer email that cannot form a URI is logged, and the property is
                        // left out; the event itself is still added.
                        try {
                            properties.add( new Organizer( organizer.getEmail() ) );
                        } catch ( URISyntaxException ex ) {
                            BsmLogger.logger.fatal( "Invalid email address: '" + organizer.getEmail() + "'", ex );
                        }
                    }
                    // Each attendee is handled on its own, so one bad address is logged and
                    // skipped while the rest are kept.
                    for ( CalAddress calAddress: event.getAttendees() ) {
                        try {
                            Attendee attendee = new Attendee( calAddress.getEmail() );
                            properties.add( attendee );
                        } catch ( URISyntaxException ex ) {
                            BsmLogger.logger.error( "Invalid email address: '" + calAddress.getEmail() + "'", ex );
                        }
                    }
                    calendar.getComponents().add( vEvent );
                }
            }
            // add timezone
            TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
            TimeZone defaultTimeZone = TimeZone.getDefault();
            VTimeZone vTimeZone = registry.getTimeZone( defaultTimeZone.getID() ).getVTimeZone();
            calendar.getComponents().add( vTimeZone );
        }
        return calendar;
    }

    /**
     * Splits total minutes into days, hours and leftover minutes, with seconds always 0. For
     * example, 1570 gives 1 day (1440 minutes), leaving 130, which gives 2 hours (120), leaving
     * 10, so the result is Dur(1, 2, 10, 0).
     */
    private Dur createDurFromMinutes( int durationMinutes ) {
       int days = durationMinutes / (24 * 60);
       if ( days > 0 ) {
           durationMinutes -= days * (24*60);
       }
       int hours = durationMinutes / (60);
       if ( hours > 0 ) {
           durationMinutes -= hours * (60);
       }
       int seconds = 0;
       return new Dur( days, hours, durationMinutes, seconds );
    }

    public void format( OutputStream out ) throws IOException {
        // The stream is wrapped with the platform default charset; the writer overload flushes it
        // but never closes it.
        format( new OutputStreamWriter( out ) );
    }

    public void format( Writer writer ) throws IOException {
        // toIcal() builds the calendar if needed, and ical4j's toString() renders it as iCalendar
        // text.
        writer.write( toIcal().toString() );
        writer.flush();
    }

    /**
     * Formats into a StringWriter and returns the text; an IOException goes to BSM.fatal instead
     * of being thrown.
     */
    public String format() {
        StringWriter out = new StringWriter();
        try {
            format( out );
        } catch ( IOException ex ) {
            // this should not happen
            BSM.fatal( ex, "Error writing icalendar data" );
        }
        return out.toString();
    }

    public Method getMethod() {
        return method;
    }

    /**
     * Returns the cache without building it, so this is null for a method-built instance before
     * its first format call or after add().
     */
    public Calendar getCalendar() {
        return calendar;
    }
}
