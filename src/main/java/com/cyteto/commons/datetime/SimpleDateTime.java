package com.cyteto.commons.datetime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * A day and a time of day without time zone.
 */
public class SimpleDateTime implements Comparable<SimpleDateTime>, Serializable {

    private static final long serialVersionUID = 1L;

    private final SimpleDate date;
    private final SimpleTime time;


    /**
     * Day and time of the date in the default time zone.
     */
    public SimpleDateTime( Date date ) {
        this.date = new SimpleDate( date );
        this.time = new SimpleTime( date );
    }


    /**
     * This day and time in the calendar's time zone; the calendar is changed.
     */
    public Date toDate( Calendar calendar ) {
        date.toDate( calendar );
        time.set( calendar );
        return calendar.getTime();
    }


    public int compareTo( SimpleDateTime other ) {
        int result = date.compareTo( other.date );
        return result != 0 ? result : time.compareTo( other.time );
    }


    @Override
    public boolean equals( Object other ) {
        return other instanceof SimpleDateTime && compareTo( (SimpleDateTime) other ) == 0;
    }


    @Override
    public int hashCode() {
        return date.hashCode() * 31 + time.hashCode();
    }


    @Override
    public String toString() {
        return date + " " + time;
    }

}
