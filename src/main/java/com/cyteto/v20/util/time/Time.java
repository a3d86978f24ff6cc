/*
 * Represents a time of day as milliseconds since midnight, from 0 up to a full day, so 24:00 is
 * valid. The constructors check and combine hour, minute, second and millisecond parts, and the
 * getters split the count back into those parts. createDate attaches the time to a given day, and
 * add changes the object in place, capping sums above a day.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.StringUtils;

import java.util.Date;

public class Time implements Comparable<Time> {


	public static final Time MIN_TIME = new Time( 0, 0, 0, 0 );
	
	public static final Time MAX_TIME = new Time( 23, 59, 59, 999 );

	public static final long MILLIS_IN_SECOND = 1000;
	
	public static final long MILLIS_IN_MINUTE = 60 * MILLIS_IN_SECOND;
	
	public static final long MILLIS_IN_HOUR = 60 * MILLIS_IN_MINUTE;
	
	public static final long MILLIS_IN_DAY = 24 * MILLIS_IN_HOUR;
	
	
	/**
	 * Stays within 0..MILLIS_IN_DAY (86,400,000) in every constructor and in add.
	 */
	private long milliSinceMidnight = 0;
	
	
	public Time( Date date ) {
		this( DateUtils.getMillisSinceMidnight( date ) );
	}
	
	
	public Time( DateTime date ) {
		this( DateUtils.getMillisSinceMidnight( date ) );
	}
	
	
	public Time( long milliSinceMidnight ) {
		// Both ends are inclusive: MILLIS_IN_DAY is accepted as 24:00, and one millisecond more
		// throws.
		if ( milliSinceMidnight >= 0 && milliSinceMidnight <= MILLIS_IN_DAY ) {
			this.milliSinceMidnight = milliSinceMidnight;
		} else {
			throw new RuntimeException( "Millis since midnight must be between 0 and " + MILLIS_IN_DAY );
		}
	}
	
	
	public Time( Time time ) {
		this( time.getMilliSinceMidnight() );
	}
	
	
	public Time( int hours, int minutes ) {
		this( hours, minutes, 0 );
	}
	
	
	public Time( int hours, int minutes, int seconds ) {
		this( hours, minutes, seconds, 0 );
	}
	
	
	public Time( int hours, int minutes, int seconds, int millis ) {
		
		if ( hours < 0 || hours > 24 ) {
			throw new RuntimeException( "Hours must be between 0 and 23" );
		} else if ( minutes < 0 || minutes > 59 ) {
			throw new RuntimeException( "Minutes must be between 0 and 59" );
		} else if ( seconds < 0 || seconds > 59 ) {
			throw new RuntimeException( "Seconds must be between 0 and 59" );
		} else if ( millis < 0 || millis > 999 ) {
			throw new RuntimeException( "Milliseconds must be between 0 and 999" );
		} else if ( hours == 24 && (minutes > 0 || seconds > 0 || millis > 0) ) { 
			throw new RuntimeException( "Time must be between 0:00 and 24:00" );
		}
		
	    // Example: 8:30 gives 8 * 3,600,000 + 30 * 60,000 = 30,600,000.
	    this.milliSinceMidnight = 
	    	millis + 
	    	(MILLIS_IN_SECOND * seconds) + 
	    	(MILLIS_IN_MINUTE * minutes) + 
	    	(MILLIS_IN_HOUR * hours);
		
	}


	@Override
	public int compareTo( Time other ) {
		
		// Returns only the sign of the long difference, which avoids narrowing it to int.
		long result = milliSinceMidnight - other.getMilliSinceMidnight();
		
		if ( result < 0 ) {
			return -1;
		} else if ( result > 0 ) {
			return 1;
		} else {
			return 0;
		}
		
	}
	
	
	@Override
	public boolean equals( Object other ) {

		if ( other instanceof Time ) {
			return milliSinceMidnight == ((Time)other).getMilliSinceMidnight();
		} else {
			return false;
		}
		
	}
	

	@Override
	public int hashCode() {
		return Long.hashCode( milliSinceMidnight );
	}


	public long getMilliSinceMidnight() {
		return milliSinceMidnight;
	}

	
	@Override
	public String toString() {
		
		// Seconds are shown only when seconds or millis are non-zero, and millis only when they
		// are non-zero: 30,600,000 prints 08:30 and 30,605,007 prints 08:30:05,007.
		String result = format( getHours(), 2 ) + ":" + format( getMinutes(), 2 );  
		
		int seconds = getSeconds();
		int millis = getMillis();
		if ( seconds > 0 || millis > 0 ) {
			result = result + ":" + format( seconds, 2 );
			if ( millis > 0 ) {
				result = result + "," + format( millis, 3 );
			}
		}
		
		return result;
	}

	
	private String format( int value, int length ) {
		// Left-pads by putting length zeros in front and keeping the last length characters: 7
		// with length 2 gives 007, then 07.
		String result = StringUtils.repeat( "0", length ) + value;
		return result.substring( result.length() - length );
	}
	
	
	public int getHours() {
		return (int)(milliSinceMidnight / MILLIS_IN_HOUR);
	}
	

	public int getMinutes() {
		// Each getter subtracts the larger units before dividing; 24:00 yields 24 hours and zero
		// for every other part.
		return (int)((milliSinceMidnight - getHours() * MILLIS_IN_HOUR) / MILLIS_IN_MINUTE);
	}
	

	public int getSeconds() {
		return (int)((milliSinceMidnight - getHours() * MILLIS_IN_HOUR - getMinutes() * MILLIS_IN_MINUTE) / MILLIS_IN_SECOND);
	}


	public int getMillis() {
		return (int)(milliSinceMidnight - getHours() * MILLIS_IN_HOUR - getMinutes() * MILLIS_IN_MINUTE - getSeconds() * MILLIS_IN_SECOND);
	}


	public Date createDate( Date day ){
		return createDate( new DateTime( day ) );
	}
	

	public Date createDate( DateTime day ) {
		day = new DateTime( day );
		day.setMidnight( false );
		// The result is the day's instant after setMidnight(false) plus milliSinceMidnight, so
		// 12:00 adds 43,200,000 ms.
		return new DateTime( day.getTime().getTime() + milliSinceMidnight ).getTime();
	}


	public Date toDate( Date day ) {
		return createDate( day );
	}

	
	public Date toDate( DateTime day ) {
		return createDate( day );
	}
	
	
	public void add( Time time ) {
		milliSinceMidnight = milliSinceMidnight + time.getMilliSinceMidnight();
		// Sums above a full day are capped at MAX_TIME (23:59:59.999): 20:00 plus 5:00 gives
		// 23:59:59.999, while a sum of exactly 24:00 is kept.
		if ( milliSinceMidnight > MILLIS_IN_DAY ) {
			milliSinceMidnight = MAX_TIME.milliSinceMidnight;
		}
	}
	
	
}
