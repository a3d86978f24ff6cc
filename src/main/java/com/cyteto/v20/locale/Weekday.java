/*
 * Defines seven fixed weekday constants, Monday first, each with an English name and a position
 * taken from a shared counter as it is built. The position orders the constants in compareTo. It
 * also indexes VALS, so readResolve returns the same constant after deserialization, and it
 * matches the Monday-to-Sunday order of getAll. The lookup methods turn a name, a Date, a DateTime
 * or a Calendar day number into one of the constants.
 */
package com.cyteto.v20.locale;

import com.cyteto.v20.util.DateTime;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * A Weekday.
 * 
 */
public class Weekday implements Comparable, Serializable {
    
    
    
    private final String name;
    
    
    
    private Weekday ( String name ) {
        
        this.name = name;
        
    }
    
    
    
    public String getName () {
        
        return name;
        
    }
    
    
    
    @Override
    public String toString() {
        
        return getName ();
        
    }

    
    
    /**
     * Declared above the constants, so it is 0 when MONDAY is built; each construction takes the
     * next value.
     */
    private static int nextOrdinal = 0;
    
    
    
    /**
     * MONDAY gets 0 and SUNDAY gets 6, matching their VALS indexes, which readResolve depends on;
     * reordering the constants or VALS breaks that match. On deserialization the value comes from
     * the stream, not from this initializer.
     */
    private final int ordinal = nextOrdinal++;
    
    
    
    @Override
    public int compareTo (Object object) {
        
        // Returns the difference of the positions; for example, SUNDAY compared with MONDAY gives
        // 6 - 0 = 6. A non-Weekday argument fails the cast with ClassCastException.
        return ordinal - ((Weekday) object).ordinal;
        
    }
    
    
    
    
    public static final Weekday MONDAY = new Weekday ( "Monday" );
    public static final Weekday TUESDAY = new Weekday ( "Tuesday" );
    public static final Weekday WEDNESDAY = new Weekday ( "Wednesday" );
    public static final Weekday THURSDAY = new Weekday ( "Thursday" );
    public static final Weekday FRIDAY = new Weekday ( "Friday" );
    public static final Weekday SATURDAY = new Weekday ( "Saturday" );
    public static final Weekday SUNDAY = new Weekday ( "Sunday" );
    
    private static final Weekday[] VALS =
        {
            MONDAY,
            TUESDAY,
            WEDNESDAY,
            THURSDAY,
            FRIDAY,
            SATURDAY,
            SUNDAY };
    
    
    
    private Object readResolve() throws ObjectStreamException {
        
        return VALS [ ordinal ];
        
    }
    
    
    
    public static Weekday forName (String name) throws ClassNotFoundException {

        // Matches the English name exactly and case-sensitively, so 'monday' or null falls through
        // to the exception.
        for ( int i=0; i<VALS.length; i++ ) {

            if ( VALS [ i ].name.equals (name) ) {

                return VALS [ i ];

            }

        }

        throw new ClassNotFoundException ( "Invalid weekday name: '"+name+"'" );

    }

    
    
    public static Weekday forDate( Date date ) {
    
        return forDate ( new DateTime ( date ) );
    
    }

    
    
    public static Weekday forDate( DateTime date ) {
    
        return forDate ( new DateTime ( date ).get ( Calendar.DAY_OF_WEEK ) );
    
    }
    
    
    
    public static Weekday forDate( int day ) {
    
        // Any value other than Calendar.MONDAY through Calendar.SATURDAY, including out-of-range
        // values such as 0, yields SUNDAY.
        if ( day == Calendar.MONDAY ) {
            return MONDAY;
        } else if ( day == Calendar.TUESDAY ) {
            return TUESDAY;
        } else if ( day == Calendar.WEDNESDAY ) {
            return WEDNESDAY;
        } else if ( day == Calendar.THURSDAY ) {
            return THURSDAY;
        } else if ( day == Calendar.FRIDAY ) {
            return FRIDAY;
        } else if ( day == Calendar.SATURDAY ) {
            return SATURDAY;
        } else {
            return SUNDAY;
        }
    
    }
    
    
    
    /**
     * Returns all values from Monday to Sunday.
     */
    public static Weekday[] getAll () {
        
        // Returns the same array that forName and readResolve read, in declaration order.
        return VALS;
        
    }
    
    
    
    public LocalizedString getShortCaption () {
        
        // Both caption methods pass the English name with a category string, so they differ only
        // in that category.
        return new LocalizedString ( "WeekdayShort", getName () );
        
    }
    
    
    
    public LocalizedString getCaption () {
        
        return new LocalizedString ( "Weekday", getName () );
        
    }
    
    
    
}
