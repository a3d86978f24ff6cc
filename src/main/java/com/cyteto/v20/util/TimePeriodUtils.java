/*
 * Builds a new TimePeriods holding only those periods of the given list whose end lies after their
 * start; the given list itself is not changed.
 */
package com.cyteto.v20.util;

import java.util.Iterator;

public class TimePeriodUtils {

	/**
	 * Returns only the periods with positive length.
	 */
	public static TimePeriods noNullLengthPeriods (TimePeriods periods) {
		TimePeriods noNullLengthPeriods = new TimePeriods ();
		Iterator i = periods.iterator ();
		TimePeriod p;
		while (i.hasNext ()) {
			p = (TimePeriod)i.next ();
			// A period whose start equals its end gives 0 here and is left out.
			if (p.getMsecs ()>0)
				noNullLengthPeriods.add (p);
		}
		return noNullLengthPeriods;
	}
}
