/*
 * One day of one calendar column: all its entries, its full-day entries, and timed entries split
 * into hour columns.
 */
package com.cyteto.v20.chart.calendar;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.Time;

import java.util.List;

public interface DayModel {
	public List<CalendarEntry> getEntries();
	public List<CalendarEntry> getFullDayEntries();
	public DateTime getDate();
	public int getHourColumnCount();
	public CalendarEntry getEntry(int hourColumn, Time time);
}
