/*
 * Converts between fractional hours and minutes: 1.5 hours is 90 minutes, and 45 minutes is 0.75
 * hours.
 */
package com.cyteto.v20.util.time;

import com.cyteto.v20.document.Value;

public class DurationUtils {


	public static int hoursToMinutes( double hours ) {
		return (int)Value.round( hours * 60, 0 );
	}


	public static double minutesToHours( int minutes ) {
		return minutes / 60.0;
	}

	
}
