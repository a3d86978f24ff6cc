/*
 * Represents one week of a calendar column with its own copies of the start and end dates. On
 * first request it builds one day model per day between them, each bound to the same model and
 * column. The date getters return fresh copies, so callers cannot shift the stored bounds.
 */
package com.cyteto.v20.chart.calendar.impl;

import com.cyteto.v20.chart.calendar.CalendarModel;
import com.cyteto.v20.chart.calendar.DayModel;
import com.cyteto.v20.chart.calendar.WeekModel;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SimpleWeekModel implements WeekModel {
	
	private CalendarModel model;
	private DateTime weekStart;
	private DateTime weekEnd;
	private List<DayModel> days;
	private int column;
	
	public SimpleWeekModel(CalendarModel model, DateTime weekStart, DateTime weekEnd, int column) {
		this.model = model;
		this.column = column;
		this.weekStart = new DateTime(weekStart);
		this.weekEnd = new DateTime(weekEnd);
	}

	@Override
	public DateTime getDate() {
		return new DateTime(weekStart);
	}
	
	
	@Override
	public DateTime getEndDate() {
		return new DateTime(weekEnd);
	}


	@Override
	public List<DayModel> getDays() {
		if (days == null) {
			days = new ArrayList<DayModel>();
			// Steps one day at a time from weekStart to weekEnd; the list is built once and reused
			// on later calls.
			for (Date date : DateUtils.dates(weekStart.getTime(), weekEnd.getTime(), Calendar.DAY_OF_MONTH, 1)) {
				days.add(new SimpleDayModel(model, new DateTime(date), column));
			}
		}
		return days;
	}

}
