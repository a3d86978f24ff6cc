package com.cyteto.v20.controlling.drill.impl;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.DrillInstance;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import java.util.StringTokenizer;

/**
 * A time period of a time interval used as drill instance
 */
public class TimePeriod implements DrillInstance {
	
	private com.cyteto.v20.util.TimePeriod period;
	private TimeInterval interval;
	
	
	/**
	 * Initialize with a period string of the form a-b like <br>
	 * "1.11.2004 - 4.12.2004" <br>
	 * There may be space before and after the dash.
	 * @param periodString start and end date separated by a dash
	 */
	public TimePeriod( String periodString, TimeInterval interval ) {
		
		// The dash, space and tab all act as separators, so only the first two tokens are used.
		// For "1.11.2004 - 4.12.2004" these are "1.11.2004" and "4.12.2004".
		final StringTokenizer tokens = new StringTokenizer( periodString, "- \t" );
		
		try {
			period = new com.cyteto.v20.util.TimePeriod(
					new DateTime( tokens.nextToken(), false ),
					new DateTime( tokens.nextToken(), false ) );
		}
		catch ( Exception ex ) {
			// A missing token or a date that cannot be parsed becomes an unchecked exception.
			throw new RuntimeException( ex );
		}

		this.interval = interval;

	}
	
	
	public TimePeriod( com.cyteto.v20.util.TimePeriod timePeriod, TimeInterval interval ) {

		period = timePeriod;
		this.interval = interval;

	}
	

	@Override
	public String toString() {
		return period.toString( com.cyteto.v20.util.TimePeriod.DATE_FORMAT );
	}
	

	@Override
	public boolean equals( Object obj ) {
		
		// The argument must be a TimePeriod; null or any other type returns false.
		if ( !( obj instanceof TimePeriod ) ) return false;
		TimePeriod otherState = (TimePeriod) obj;
		
		return period.equals( otherState.getPeriod() );
	
	}
	

	/**
	 * Get the corresponding time period
	 * @return Time period
	 */
	public com.cyteto.v20.util.TimePeriod getPeriod() {
		return period;
	}
	
	
	@Override
	public int hashCode() {
		return period.hashCode();
	}
	

	/* (non-Javadoc)
	 * @see com.cyteto.v20.controlling.drill.DrillInstance#getValue()
	 */
	@Override
	public Value getValue() {
		return new Value( toString() );
	}


	/* (non-Javadoc)
	 * @see com.cyteto.v20.controlling.drill.DrillInstance#getDimension()
	 */
	@Override
	public DrillDimension getDimension() {
		return TimePeriodDimension.TIME_PERIOD;
	}


	/* (non-Javadoc)
	 * @see com.cyteto.v20.controlling.drill.DrillInstance#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo( Object o ) {
		// Comparison is by the periods' start dates, so periods sort in chronological order.
		return period.compareTo( ( (TimePeriod) o ).getPeriod() );
	}
	
	
	public TimeInterval getInterval() {
		return interval;
	}
	
}
