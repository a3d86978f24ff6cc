/*
 * Holds one calendar event as plain fields, filled either from a start date and subject or by
 * copying properties out of an ical4j VEvent. Icalendar reads the getters back when it turns the
 * event into a VEvent, adding each optional property only when its field is non-null, so null
 * means absent throughout. getType() always reports Event, which is what lets Icalendar cast a
 * Component to this class. The attendee list starts empty, and getAttendees() hands out that same
 * list, so changes made through it change the event.
 */
package com.cyteto.v20.collab.icalendar;

import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.fortuna.ical4j.model.TextList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Categories;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;

public class Event implements Component {
    
    private Date start;
    private String summary;
    private String location;
    private Integer durationMinutes;
    private Date end;
    private CalAddress organizer;
    private List<CalAddress> attendees = new ArrayList<CalAddress>();
    private String description;
    private String uid;
    private String category;

    public Event( DateTime start, String subject ) {
        // Passes start.getTime() on to the Date constructor, so a null start throws
        // NullPointerException here.
        this( start.getTime(), subject );
    }

    public Event( VEvent vEvent ) {
        // Start is assigned first because the duration computation below measures from this field.
        // Start and end are read without a null check, so the VEvent must yield both.
        this.start = vEvent.getStartDate().getDate();
        this.end = vEvent.getEndDate().getDate();
        // Each optional text property below is left null when the VEvent lacks it.
        Description d = vEvent.getDescription();
        this.description = d == null ? null : d.getValue();
        Summary s =  vEvent.getSummary();
        this.summary = s == null ? null : s.getValue();
        Location l = vEvent.getLocation();
        this.location = l == null ? null : l.getValue();
        // The duration is measured from the start, so a one-hour DURATION gives 3600000 ms and
        // then 60 minutes. With no DURATION property the field stays null.
        this.durationMinutes = vEvent.getDuration() == null ? null
                : (int)( IcalUtils.getMillis( start, vEvent.getDuration() ) / (1000*60) );
        Uid u = vEvent.getUid();
        this.uid = u == null ? null : u.getValue();
        // Only the first category is kept; for example CATEGORIES:Work,Travel gives "Work". With
        // no CATEGORIES property or an empty list, category stays null.
        Categories c = (Categories)vEvent.getProperty( "CATEGORIES" );
        if ( c != null ) {
            TextList texts = c.getCategories();
            if ( texts != null && texts.size() > 0 ) {
                this.category = (String)texts.iterator().next();
            }
        }
    }

    /**
     * Every field but start and summary stays null, and the attendee list stays empty.
     */
    public Event( Date start, String subject ) {
        this.start = start;
        this.summary = subject;
    }

    @Override
    public ComponentType.Id getType() {
        return ComponentType.Id.Event;
    }

    public Date getStart() {
        return start;
    }

    public void setStart( Date start ) {
        this.start = start;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary( String summary ) {
        this.summary = summary;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation( String location ) {
        this.location = location;
    }

    public Integer getDurationMinutes() {
        return durationMinutes;
    }

    /**
     * Takes an int, so once a duration is set it cannot be reset to null through this setter.
     */
    public void setDurationMinutes( int durationMinutes ) {
        this.durationMinutes = durationMinutes;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd( Date end ) {
        this.end = end;
    }

    public CalAddress getOrganizer() {
        return organizer;
    }

    public void setOrganizer( CalAddress organizer ) {
        this.organizer = organizer;
    }

    /**
     * Appends without a duplicate check, so the same address can be listed twice.
     */
    public void addAttendee( CalAddress attendee ) {
        attendees.add( attendee );
    }

    public List<CalAddress> getAttendees() {
        return attendees;
    }

    public String getUid() {
        return uid;
    }

    public void setUid( String uid ) {
        this.uid = uid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription( String description ) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory( String category ) {
        this.category = category;
    }
}
