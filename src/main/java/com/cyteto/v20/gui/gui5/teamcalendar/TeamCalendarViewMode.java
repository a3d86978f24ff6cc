/*
 * Names three view modes for the calendar: full, overview, month.
 */
package com.cyteto.v20.gui.gui5.teamcalendar;

public enum TeamCalendarViewMode {
	full,
	overview,
	month
}
