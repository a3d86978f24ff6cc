package com.cyteto.commons.datetime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * A time of day without date and time zone, to the millisecond.
 */
public class SimpleTime implements Comparable<SimpleTime>, Serializable {

    private static final long serialVersionUID = 1L;

    private final int millisOfDay;


    /**
     * The time of day of the date in the default time zone.
     */
    public SimpleTime( Date date ) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( date );
        millisOfDay = ( ( calendar.get( Calendar.HOUR_OF_DAY ) * 60 + calendar.get( Calendar.MINUTE ) ) * 60
            + calendar.get( Calendar.SECOND ) ) * 1000 + calendar.get( Calendar.MILLISECOND );
    }


    /**
     * This time on 1 January 1970 in the calendar's time zone; the calendar is changed.
     */
    public Date toDate( Calendar calendar ) {
        calendar.clear();
        set( calendar );
        return calendar.getTime();
    }


    /**
     * Sets the time fields of the calendar to this time.
     */
    void set( Calendar calendar ) {
        calendar.set( Calendar.HOUR_OF_DAY, millisOfDay / 3600000 );
        calendar.set( Calendar.MINUTE, millisOfDay / 60000 % 60 );
        calendar.set( Calendar.SECOND, millisOfDay / 1000 % 60 );
        calendar.set( Calendar.MILLISECOND, millisOfDay % 1000 );
    }


    public int compareTo( SimpleTime other ) {
        return Integer.compare( millisOfDay, other.millisOfDay );
    }


    @Override
    public boolean equals( Object other ) {
        return other instanceof SimpleTime && compareTo( (SimpleTime) other ) == 0;
    }


    @Override
    public int hashCode() {
        return millisOfDay;
    }


    @Override
    public String toString() {
        return String.format( "%02d:%02d:%02d.%03d", millisOfDay / 3600000, millisOfDay / 60000 % 60,
            millisOfDay / 1000 % 60, millisOfDay % 1000 );
    }

}
