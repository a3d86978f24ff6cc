package com.cyteto.v20.chart.calendar.impl;

import com.cyteto.v20.chart.DefaultCalendarEntry;
import com.cyteto.v20.chart.calendar.CalendarConfig;
import com.cyteto.v20.chart.calendar.CalendarEntry;
import com.cyteto.v20.chart.calendar.CalendarModel;
import com.cyteto.v20.chart.calendar.DayModel;
import com.cyteto.v20.chart.calendar.MonthModel;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateTimeBase;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.exception.ExceptionFormatter;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.time.Time;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Entries and special days are stored under the key "col&dateString", for example "2&" followed by
 * the day's date string, so the time of day never affects the lookup.
 */
public abstract class AbstractCalendarModel implements CalendarModel {
	
	protected List<String> columns;
	protected List<String> columnKeys;
	protected Map<String,String> specialDays;
	protected Map<String,List<CalendarEntry>> entries;
	private CalendarConfig config;
	/**
	 * Built lazily by getMonths and reset by clear; it is rebuilt when a different column is asked
	 * for.
	 */
	private List<MonthModel> months;
	private int monthsColumn;
	
	/**
	 * Constructor
	 */
	public AbstractCalendarModel(CalendarConfig config) {
		this.columns = new ArrayList<String>();
		this.columnKeys = new ArrayList<String>();
		this.specialDays = new HashMap<String,String>();
		this.entries = new HashMap<String,List<CalendarEntry>>();
		this.config = config;
	}


	/**
	 * Adds a new column to the calendar
	 * @param name The name of the column
	 * @param key The key of the column
	 */
	public void addColumn(String name, String key) {
		// Names and keys are added in pairs, so one index addresses both lists.
		columns.add(name);
		columnKeys.add(key);
	}


	@Override
	public Range<DateTimeBase> getRange() {
		// Both ends are inclusive.
		return new SimpleRange<DateTimeBase>(getStartDay(), true, getEndDay(), true);
	}


	/**
	 * @see CalendarModel#getColumnCount
	 */
	public int getColumnCount() {
		return columns.size();
	}


	/**
	 * @see CalendarModel#getColumnName
	 */
	public String getColumnName(int col) {
		return columns.get(col);
	}
	


	/**
	 * @see CalendarModel#getColumnKey
	 */
	public String getColumnKey(int col) {
		return columnKeys.get(col);
	}


	/**
	 * Creates a special day in the calendar
	 * @param col the column the special day is associated with
	 * @param key the day
	 * @param name the name of the special day
	 */
	public void addSpecialDay(int col, DateTime key, String name) {
		// A later call for the same column and day replaces the earlier name.
		specialDays.put(col + "&" + key.getDateString(), name);
	}
	


	/**
	 * @see CalendarModel#specialDay
	 */
	public String specialDay(int col, DateTime key) {
		return specialDays.get(col + "&" + key.getDateString());
	}


	/**
	 * Obtains the number of entries on one column at one day
	 * @param col Index of the column
	 * @param key Key of the entries
	 * @return the number of entries on one day
	 */
	public int getEntryCount(int col, DateTime key) {
		List<CalendarEntry> entriesAtDate = (List)entries.get(col + "&" + key.getDateString());
		if (entriesAtDate == null)
			return 0;
		else
			return entriesAtDate.size();
	}
	


	/**
	 * @see CalendarModel#getEntry
	 */
	public CalendarEntry getEntry(int col, DateTime key, int idx) {
		List<CalendarEntry> entriesAtDate = (List)entries.get(col + "&" + key.getDateString());
		if (entriesAtDate == null)
			return null;
		else
			return entriesAtDate.get(idx);
	}


	/**
	 * Adds a new entry to the calendar
	 * @param column name of the column the entry is associated with
	 * @param start start date of the entry
	 * @param end end date of the entry
	 * @param caption name of the entry
	 * @param color color of the entry
	 * @param link document link of the entry
	 * @param icon icon of the entry
	 * @return an error message, or null
	 */
	public String addEntry(
		String column,
		DateTime start, 
		DateTime end, 
		String caption, 
		Color color,
		DocumentLink link,
		String icon
	) {
		// Column lookup is by name and stops at the first match, so duplicate names always resolve
		// to the lowest index.
		int col = -1;
		for (int i = 0; i < columns.size(); i ++) {
			if (columns.get(i).equals(column)) {
				col = i;
				break;
			}
		}

		if (col == -1)
			return "Invalid column name";

		// A null end turns the entry into a single point at start.
		if (end == null)
			end = start;
			
		// Entries across several days are split into one piece per day. Three days give start to
		// MAX_TIME, then MIN_TIME to MAX_TIME, then MIN_TIME to end.
		if (start.getDateString().equals(end.getDateString())) {
			DefaultCalendarEntry entry = new DefaultCalendarEntry(column, start, end, caption, color, link, icon);
			newEntry(col, start, entry);
		} else {
			try {
				DateTime currentDay = new DateTime(start.getDateString(), true);
				DateTime startDay = new DateTime(start.getDateString(), true);
				DateTime endDay = new DateTime(end.getDateString(), true);
				// The days are parsed from the date strings only, so the loop counts calendar days
				// whatever the times of day are.
				while (currentDay.compare(endDay) <= 0) {
					DefaultCalendarEntry entry = null;
					DateTime midnight = new DateTime(currentDay);
					midnight.setTime(Time.MAX_TIME);
					DateTime morning = new DateTime(currentDay);
					morning.setTime(Time.MIN_TIME);
					if (currentDay.compare(startDay) == 0) {
						entry = new DefaultCalendarEntry(column, start, midnight, caption, color, link, icon);
					} else if (currentDay.compare(endDay) == 0) {
						entry = new DefaultCalendarEntry(column, morning, end, caption, color, link, icon);
					} else {
						entry = new DefaultCalendarEntry(column, morning, midnight, caption, color, link, icon);
					}
	
					newEntry(col, currentDay, entry);
	
					currentDay.add(Calendar.DAY_OF_MONTH, 1);
				}			
			} catch (Exception ex) {
				ExceptionFormatter.handle(ex);
				// On failure the pieces already added stay in place and null is returned, the same
				// as success.
				return null;
			}
		}
		return null;
	}
	


	/**
	 * @see CalendarModel#newEntry
	 */
	public String newEntry(int col, DateTime key, CalendarEntry entry) {
		// Storage is only under the day key; the entry's own start is not checked against it.
		List<CalendarEntry> entriesAtDate = (List)entries.get(col + "&" + key.getDateString());
		if (entriesAtDate == null) {
			entriesAtDate = new ArrayList<CalendarEntry>();
			entries.put(col + "&" + key.getDateString(), entriesAtDate);
		}
		entriesAtDate.add(entry);
		
		// Re-sorts the day's list on every insert by start, caption and link. Entries with a null
		// start are dropped; ties keep their stored order.
		SortedMap<SimpleCompoundComparable,CalendarEntry> sortMap = new TreeMap<SimpleCompoundComparable,CalendarEntry>();
		int idx = 0;
		for (Iterator it = entriesAtDate.iterator();it.hasNext();) {
			CalendarEntry currentEntry = (CalendarEntry)it.next();
			DateTime start = currentEntry.getStart();
			String caption = currentEntry.getCaption();
			DocumentLink link = currentEntry.getDocumentLink();
			
			if (start != null) {
				SimpleCompoundComparable scc = new SimpleCompoundComparable(start, caption == null ? "" : caption, link == null ? "" : link.toString(), idx++);
				sortMap.put(scc, currentEntry);
			}
		}

		entriesAtDate.clear();
		for (CalendarEntry sortedEntry : sortMap.values()) {
			entriesAtDate.add(sortedEntry);
		}
		
		return null;
	}


	/**
	 * @see CalendarModel#updateEntry
	 */
	public String updateEntry(int col, DateTime key, CalendarEntry entry) {
		return null;
	}

	
	/**
	 * @see CalendarModel#getDays
	 */
	public Iterator<Date> getDays() {
		// getStartDay and getEndDay come from the subclass.
		return DateUtils.iterator(getStartDay().getTime(), getEndDay().getTime());
	}


	/**
	 * @see CalendarModel#getEntry
	 */
	public CalendarEntry getEntry(int col, Date date, int idx) {
		return getEntry(col, new DateTime(date), idx);
	}


	/**
	 * @see CalendarModel#getEntryCount
	 */
	public int getEntryCount(int col, Date date) {
		return getEntryCount(col, new DateTime(date));
	}

	
	/**
	 * Removes data from the model. Allows for quick reuse.
	 */
	public void clear() {
		// Months are reset together with the data so that the next getMonths rebuilds them.
		columns.clear();
		columnKeys.clear();
		specialDays.clear();
		entries.clear();
		months = null;
	}


	@Override
	public List<MonthModel> getMonths(int column) {
		if (months == null || monthsColumn != column) {
			months = new ArrayList<MonthModel>();
			monthsColumn = column;
			// lastEnd begins the day before the configured start, so the first month is never cut
			// short.
			DateTime lastEnd = new DateTime(config.getStart());
			lastEnd.add(Calendar.DATE, -1);
			for (Date date : DateUtils.dates(config.getStart().getTime(), config.getEnd().getTime(), Calendar.MONTH, 1)) {
				DateTime monthStart = new DateTime(date);
				// A month begins on day 1, or on the day after the previous month's last shown
				// Sunday if that is later, so a week is never listed in two months.
				monthStart.set(Calendar.DATE, 1);
				if (monthStart.compare(lastEnd) <= 0) {
					monthStart = new DateTime(lastEnd);
					monthStart.add(Calendar.DATE, 1);
				}
				DateTime monthEnd = new DateTime(date);
				// Last day of the month, moved to the Sunday of its week (by the Calendar's week
				// rules), so the last week is full.
				monthEnd.add(Calendar.MONTH, 1);
				monthEnd.set(Calendar.DATE, 1);
				monthEnd.add(Calendar.DATE, -1);
				monthEnd.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				lastEnd = new DateTime(monthEnd);
				months.add(new SimpleMonthModel(this, monthStart, monthEnd, column));
			}
		}
		return months;
	}


	@Override
	public List<CalendarEntry> getEntries(DateTime date, int column) {
		List<CalendarEntry> dayEntries = entries.get(column + "&" + date.getDateString());
		if (dayEntries == null)
			return Collections.emptyList();
		else {
			SortedMap<SimpleCompoundComparable,CalendarEntry> sortMap =
				new TreeMap<SimpleCompoundComparable,CalendarEntry>(); 
			for (int i = 0; i < dayEntries.size(); i ++) {
				CalendarEntry entry = dayEntries.get(i);
				// Ties on start are broken by list position, so entries with equal starts keep
				// their stored order.
				sortMap.put(new SimpleCompoundComparable(entry.getStart(), i), entry);
			}
			List<CalendarEntry> sortedList = new ArrayList<CalendarEntry>();
			for (CalendarEntry entry : sortMap.values()) {
				sortedList.add(entry);
			}
			return sortedList;
		}
	}


	@Override
	public DayModel getDay(DateTime date, int column) {
		// A new day model is made on each call, so its hour-column layout is not kept between
		// calls.
		return new SimpleDayModel(this, date, column);
	}

	@Override
	public DayModel getDay(Date date, int column) {
		return getDay(new DateTime(date), column);
	}
	
	@Override
	public int getRows(CalendarEntry entry) {
		// Counts the model's times that fall inside the entry's display range.
		int rows = 0;
		for (Time time : getTimes()) {
			if (entry.getDisplayRange().isInside(time))
				rows ++;
		}
		return rows;
	}
	
}
