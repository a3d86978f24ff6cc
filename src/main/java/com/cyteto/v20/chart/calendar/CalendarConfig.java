package com.cyteto.v20.chart.calendar;

import com.cyteto.v20.util.DateTime;

/**
 * Configuration for Calendars. This is separate from the model
 * in order to be able to display a view of a pre-defined time span
 * even if the model reveals less than this time span, or an
 * additional time span outside this pre-defined range.
 */
public interface CalendarConfig {

	/**
	 * The start and end give the span shown even when the model holds entries outside it.
	 */
	public String getVelocityTemplate();
	public DateTime getStart();
	public DateTime getEnd();
	
}
