package com.cyteto.commons.datetime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * A day without time and time zone.
 */
public class SimpleDate implements Comparable<SimpleDate>, Serializable {

    private static final long serialVersionUID = 1L;

    private final int year;
    private final int month; // 0-based, as in Calendar
    private final int day;


    /**
     * The day of the date in the default time zone.
     */
    public SimpleDate( Date date ) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( date );
        year = calendar.get( Calendar.YEAR );
        month = calendar.get( Calendar.MONTH );
        day = calendar.get( Calendar.DAY_OF_MONTH );
    }


    /**
     * The start of the day in the calendar's time zone; the calendar is changed.
     */
    public Date toDate( Calendar calendar ) {
        calendar.clear();
        calendar.set( year, month, day );
        return calendar.getTime();
    }


    public int compareTo( SimpleDate other ) {
        return Integer.compare( ( year * 12 + month ) * 31 + day, ( other.year * 12 + other.month ) * 31 + other.day );
    }


    @Override
    public boolean equals( Object other ) {
        return other instanceof SimpleDate && compareTo( (SimpleDate) other ) == 0;
    }


    @Override
    public int hashCode() {
        return ( year * 12 + month ) * 31 + day;
    }


    @Override
    public String toString() {
        return String.format( "%04d-%02d-%02d", year, month + 1, day );
    }

}
