/*
 * Declares the data behind a calendar view: a span of days, indexed columns each with a name and
 * key, and for each column and day a list of entries addressed by index, plus optional special-day
 * names. Entries can be added or updated per column and day, and the model hands out month and day
 * views and the list of time slots; getRows gives how many slots an entry covers.
 */
package com.cyteto.v20.chart.calendar;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateTimeBase;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.time.Time;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface CalendarModel {

	/**
	 * Returns the start day of the calendar
	 * @return the start day
	 */
	public DateTime getStartDay();
	
	
	
	/**
	 * Returns the end day of the calendar
	 * @return the end day
	 */
	public DateTime getEndDay();
	
	
	
	public int getColumnCount();
	public String getColumnName(int col);
	public String getColumnKey(int col);
	public String specialDay(int col, DateTime key);
	
	public int getEntryCount(int col, DateTime key);
	public int getEntryCount(int col, Date key);
	public CalendarEntry getEntry(int col, DateTime key, int idx);
	public CalendarEntry getEntry(int col, Date key, int idx);
	public String newEntry(int col, DateTime key, CalendarEntry entry);
	public String updateEntry(int col, DateTime key, CalendarEntry entry);
	public Iterator<Date> getDays();
	public List<MonthModel> getMonths(int col);
	public List<CalendarEntry> getEntries(DateTime date, int column);
	public DayModel getDay(DateTime date, int column);
	public DayModel getDay(Date date, int column);
	public Range<DateTimeBase> getRange();
	public List<Time> getTimes();
	public int getRows(CalendarEntry entry);
	
	
}
