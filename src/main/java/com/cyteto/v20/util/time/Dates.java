/*
 * Keeps a date range and its step, and gives each for-each loop a new DateIterator, so one Dates
 * can be looped over more than once.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.util.ComparableUtils;

import java.util.Date;

/**
 * Iterable is needed to allow foreach statement
 */
public class Dates implements Iterable<Date> {


	private Date start;
	private Date end;
	private int period;
	private int step;
	
	
	public Dates( Date start, Date end, int period, int step ) {
		this.start = start;
		this.end = end;
		this.period = period;
		this.step = step;
	}

	
	/**
	 * Steps forward (1) unless start is after end, and then backward (-1), with period 5 as the
	 * existing comment labels it.
	 */
	public Dates( Date start, Date end ) {
		this( start, end,
			  5, // step by day
			  ComparableUtils.compare( start, end ) <= 0 ? 1 : -1 );
	}
	

	@Override
	public DateIterator iterator() {
		return new DateIterator( start, end, period, step );
	}
	
}
