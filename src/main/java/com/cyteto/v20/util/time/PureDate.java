/*
 * Represents a calendar date with a year, a Month and a day but no time of day; a null month marks
 * the null date, which the default constructor and a null DateTime or Date produce. Equality,
 * hashing and ordering all go through one lazily built key made from year, month and day, and day
 * arithmetic goes through DateTime.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.common.Month;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.lang.Nullable;

import java.util.Date;

/**
 * yyyy-mm-dd without time (DateTime contains date AND time...)
 */
public class PureDate implements Comparable<PureDate>, Nullable {


	private int year;
	private Month month;
	private byte day;
	
	/**
	 * Built on first use by getKey and then kept, since no method changes year, month or day after
	 * construction.
	 */
	private SimpleCompoundComparable key;

	
	/**
	 * Indexes Month by ordinal, so get(2) has to match Month's declaration order counted from 0.
	 */
	public static Month getMonth( DateTime date ) {
		return Month.values()[ date.get( 2 ) ];
	}
	
	
	public PureDate( int year, Month month, byte day ) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	
	public PureDate( int year, Month month, int day ) {
		this.year = year;
		this.month = month;
		// Narrowed to byte; day values 1 to 31 fit unchanged.
		this.day = (byte)day;
	}

	
	public PureDate() {
		this.month = null;
	}
	
	
	public PureDate( DateTime date ) {
		
		if ( date != null ) {
			this.year = date.get( 1 );
			this.month = PureDate.getMonth( date );
			this.day = (byte)date.get( 5 );
		}
		
	}
	
	
	public PureDate( Date date ) {
		this( date == null ? null : new DateTime( date ) );
	}
	
	
	public PureDate( PureDate date ) {

		if ( !date.isNull() ) {
			this.year = date.year;
			this.month = date.month;
			this.day = date.day;
		}
		
	}
	
	
	public int getYear() {
		return year;
	}
	
	
	public Month getMonth() {
		return month;
	}
	
	
	public byte getDay() {
		return day;
	}
	
	
	@Override
	public boolean equals( Object other ) {

		if ( other instanceof PureDate ) {

			PureDate otherDate = (PureDate)other;
			return getKey().equals( otherDate.getKey() );
			
		} else {
			return false;
		}
		
	}
	

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}
	
	
	private CompoundComparable getKey() {
		
		if ( key == null ) {
			// Every null date shares CompoundComparable.MINIMUM as its key, so all null dates are
			// equal to each other.
			if ( isNull() ) {
				key = CompoundComparable.MINIMUM;
			} else {
				key = new SimpleCompoundComparable( year, month, day );
			}
		}
		
		return key;
	}
	
	
	@Override
	public int compareTo( PureDate other ) {
		return getKey().compareTo( other.getKey() );
	}

	
	public boolean before( PureDate other ) {
		return compareTo( other ) < 0;
	}
	
	
	public boolean after( PureDate other ) {
		return compareTo( other ) > 0;
	}
	
	
	@Override
	public boolean isNull() {
		return month == null;
	}
	
	
	@Override
	public String toString() {

		if ( isNull() ) {
			return "null";
		} else {
			// Month ordinal 2 prints as 03 and day 7 as 07, both padded by twoDigit.
			return year + "-" + 
				   twoDigit( month.ordinal() + 1 ) + "-" + 
				   twoDigit( day );
		}
		
	}
	
	
	private String twoDigit( int num ) {
		return num < 10 ? "0" + num : "" + num;
	}
	
	
	public PureDate addDays( int days ) {
		
		DateTime date = new DateTime( this );
		date.add( 5, days );
		return new PureDate( date );
		
	}
	

	/**
	 * Distance counts days till equal
	 */
	public int diff( PureDate other ) {
		return distance( other );
	}
	
	
	/**
	 * Distance counts days till equal
	 */
	public int distance( PureDate other ) {
		
		if ( equals( other ) ) {
			return 0;
		} else if ( after( other ) ) {
			// A reversed pair is handled by swapping and negating, so the loop below only walks
			// forward.
			return -other.distance( this );
		}
		
		PureDate counter = new PureDate( this );
		int distance = 0;
		
		// Walks one day at a time, so the cost grows with the distance: dates 3 days apart take 3
		// iterations.
		while ( counter.before( other ) ) {
			counter = counter.addDays( 1 );
			distance++;
		}
		
		return distance;
		
	}
	
	
	public DateTime getDateTime() {
		return new DateTime( this );
	}
	
	
	public Date getDate() {
		return new DateTime( this ).getTime();
	}
	
	
}
