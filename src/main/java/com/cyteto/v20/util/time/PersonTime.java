package com.cyteto.v20.util.time;

import com.cyteto.v20.document.Value;

/**
 * Time in a work day expressed in percentages.
 * 
 * 0 (0%) is the beginning of the day
 * 0.5 (50%) is the middle of the day
 * 1 (100%) is the end of the day
 * 
 */
public class PersonTime implements Comparable<PersonTime> {


	public final static PersonTime MORNING = new PersonTime( 0 );

	public final static PersonTime NOON = new PersonTime( 0.5 );

	public final static PersonTime EVENING = new PersonTime( 1 );
	
	
	private Double time;
	
	
	public PersonTime( double time ) {
		this.time = Math.max( 0.0, Math.min( 1.0, time ) );
	}

	
	public PersonTime( PersonTime time ) {
		this.time = time.getTime();
	}

	
	public double getTime() {
		return time;
	}
	
	
	@Override
	public int compareTo( PersonTime other ) {

		// Uses the exact difference, unlike PersonDayTime which allows a 1.0E-6 tolerance.
		double compare = time - other.getTime();
	
		if ( compare < 0 ) {
			return -1;
		} else if ( compare > 0 ) {
			return 1;
		}
		
		return 0;
	}
	
	
	@Override
	public boolean equals( Object o ) {
		if ( !( o instanceof PersonTime ) ) return false;
		return compareTo( (PersonTime)o ) == 0;
	}

	
	@Override
	public int hashCode() {
		// Boxed Double hash agrees with equals because both use the exact value.
		return time.hashCode();
	}

	
	public boolean after( PersonTime time ) {
		return compareTo( time ) > 0;
	}
	
	
	public boolean before( PersonTime time ) {
		return compareTo( time ) < 0;
	}


	@Override
	public String toString() {
		// Prints two decimals, e.g. 0.333 becomes 0.33.
		return "" + Value.round( time, 2 );
	}
	

}
