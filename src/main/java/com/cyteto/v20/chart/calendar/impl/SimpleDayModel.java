/*
 * Presents one day of one calendar column, fetching its entries from the model on each request
 * instead of storing them. Timed entries are packed on first use into hour columns, where no two
 * entries in the same column overlap, so a view can draw overlapping appointments side by side.
 * getEntry then finds, within one hour column, the entry whose display range covers a given time.
 */
package com.cyteto.v20.chart.calendar.impl;

import com.cyteto.v20.chart.DefaultCalendarEntry;
import com.cyteto.v20.chart.calendar.CalendarEntry;
import com.cyteto.v20.chart.calendar.CalendarModel;
import com.cyteto.v20.chart.calendar.DayModel;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.time.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleDayModel implements DayModel {

	private CalendarModel model;
	private DateTime date;
	private int column;
	/**
	 * Built on first use and kept for the life of this object, so a new SimpleDayModel is needed
	 * to see entries added to the model afterwards.
	 */
	private List<Map<Range<Time>,CalendarEntry>> hourColumns;
	
	public SimpleDayModel(CalendarModel model, DateTime date, int column) {
		this.model = model;
		this.date = date;
		this.column = column;
	}

	@Override
	public List<CalendarEntry> getEntries() {
		return model.getEntries(date, column);
	}
	
	
	@Override
	public List<CalendarEntry> getFullDayEntries() {
		List<CalendarEntry> result = new ArrayList<CalendarEntry>();
		for (CalendarEntry entry : getEntries()) {
			if (entry.isFullDay())
				result.add(entry);
		}
		return result;
	}
	
	
	@Override
	public DateTime getDate() {
		return new DateTime(date);
	}

	
	public String toString() {
		return date.getDateString();
	}
	
	
	@Override
	public int getHourColumnCount() {
		return getHourColumns().size();
	}
	
	
	private List<Map<Range<Time>,CalendarEntry>> getHourColumns() {
		if (hourColumns == null) {
			hourColumns = new ArrayList<Map<Range<Time>,CalendarEntry>>();
			for (CalendarEntry entry : getEntries()) {
				if (!entry.isFullDay()) {
					Map<Range<Time>,CalendarEntry> hourColumn = null;
					Range<Time> displayRange = entry.getDisplayRange();
					// First fit: each timed entry goes into the first hour column where its
					// display range overlaps no range already there, else into a new column; for
					// entries 9–10, 9:30–11 and 10:30–12 in that order, the first and third share
					// column 0 and the second gets column 1.
					for (Map<Range<Time>,CalendarEntry> currentColumn : hourColumns) {
						boolean overlappings = false;
						for (CalendarEntry currentEntry : currentColumn.values()) {
							Range<Time> currentRange = currentEntry.getDisplayRange();
							if (currentRange.overlap(displayRange)) {
								overlappings = true;
								break;								
							}
						}
						if (!overlappings) {
							hourColumn = currentColumn;
							break; // use first free hourColumn
						}
					}
					if (hourColumn == null) {
						hourColumn = new HashMap<Range<Time>,CalendarEntry>();
						hourColumns.add(hourColumn);
					}
					hourColumn.put(displayRange, entry);
				}
			}
		}
		return hourColumns;
	}

	@Override
	public CalendarEntry getEntry(int hourColumn, Time time) {
		// An index beyond the last hour column, or a time covered by no entry, yields NULL_ENTRY
		// rather than null.
		if (hourColumn < getHourColumnCount()) {
			for (Map.Entry<Range<Time>, CalendarEntry> mapEntry : getHourColumns().get(hourColumn).entrySet()) {
				if (mapEntry.getKey().isInside(time))
					return mapEntry.getValue(); 
			}
		}
		return DefaultCalendarEntry.NULL_ENTRY;
	}

}
