package com.cyteto.v20.util.time;

import com.cyteto.v20.util.ComparableUtils;
import com.cyteto.v20.util.DateTime;

import java.util.Date;
import java.util.Iterator;

/**
 * Yields dates from start towards end, stepping "period" by "step" each time; end is inclusive and
 * a null end never stops.
 */
public class DateIterator implements Iterator<Date> {


	private DateTime current;
	private Date end;
	private int period;
	private int step;

	
	public DateIterator( Date start, Date end, 
						 int period,
						 int step ) {
		
		// A start already past end in the step direction gives an empty iterator, so hasNext() is
		// false from the outset.
		if ( start != null &&
			 end != null &&
		     ( ( step > 0 && start.after( end ) ) ||
			   ( step < 0 && start.before( end ) ) ) ) {
			this.current = null;
		} else {
			this.current = new DateTime( start );
			this.end = end;
			this.period = period;
			this.step = step;
		}
		
	}
	

	public DateIterator( Date start, Date end ) {
		this( start, end, 
			  5, // step by day
			  forward( start, end ) ? 1 : -1 );
	}
	
	
	/**
	 * Nulls are passed through as null dates; direction is decided on the DateTime values before
	 * conversion.
	 */
	public DateIterator( DateTime start, DateTime end ) {
		this( start  == null ?  null : start.getTime(), 
			  end == null ? null : end.getTime(), 
			  5, // step by day
			  forward( start, end ) ? 1 : -1 );
	}


	/**
	 * Missing bounds count as forward, so a null start or end steps ahead by one.
	 */
	private static boolean forward( Comparable start, Comparable end ) {
		if ( start != null && end != null ) {
			return ComparableUtils.compare( start, end ) <= 0;
		} else {
			return true;
		}
	}
	
	
	@Override
	public boolean hasNext() {
		return this.current != null;
	}

	
	/**
	 * Call only while hasNext() is true; after the last date current is null and a further call
	 * fails.
	 */
	@Override
	public Date next() {
		
		// Return the current date
		Date result = this.current.getTime();
		
		// Advance to the next date which is returned the
		// next time next() is called
		this.current.add( this.period, this.step );
		
		// If we reached the end of the date interval, hasNext()
		// from now on must return false
		if ( this.end != null &&
			 ( ( step > 0 && current.getTime().after( this.end ) ) ||
			   ( step < 0 && current.getTime().before( this.end ) ) ) ) {
			this.current = null;
		}
		
		return result;
		
	}

	
	/**
	 * Does nothing, so removal is silently ignored.
	 */
	@Override
	public void remove() {
		// Can't do it yet
	}
	
}
