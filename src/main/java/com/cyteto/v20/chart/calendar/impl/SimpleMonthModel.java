/*
 * Represents one month of a calendar column as a list of week models, built once from the month's
 * start and end dates on first request. Each week is formed around a date stepped through the
 * month, and it is kept only if at least one of its days lies inside the model's overall range.
 * This drops weeks that fall wholly outside the displayed span.
 */
package com.cyteto.v20.chart.calendar.impl;

import com.cyteto.v20.chart.calendar.CalendarModel;
import com.cyteto.v20.chart.calendar.MonthModel;
import com.cyteto.v20.chart.calendar.WeekModel;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateTimeBase;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.range.Range;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SimpleMonthModel implements MonthModel {

	private CalendarModel model;
	private DateTime monthStart;
	private DateTime monthEnd;
	private List<WeekModel> weeks;
	private int column;
	
	public SimpleMonthModel(CalendarModel model, DateTime monthStart, DateTime monthEnd, int column) {
		this.model = model;
		this.monthStart = monthStart;
		this.monthEnd = monthEnd;
		this.column = column;
	}
	
	@Override
	public DateTime getDate() {
		return new DateTime(monthStart);
	}

	@Override
	public List<WeekModel> getWeeks() {
		if (weeks == null) {
			weeks = new ArrayList<WeekModel>();
			// Steps one week at a time from monthStart to monthEnd and moves each step date to the
			// Monday and the Sunday of its week, which become the week's bounds.
			for (Date date : DateUtils.dates(monthStart.getTime(), monthEnd.getTime(), Calendar.WEEK_OF_MONTH, 1)) {
				DateTime weekStart = new DateTime(date);
				weekStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
				DateTime weekEnd = new DateTime(date);				
				weekEnd.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				WeekModel week = new SimpleWeekModel(model, weekStart, weekEnd, column);
				if (isInside(week))
					weeks.add(week);
			}
		}
		return weeks;
	}
	
	
	/**
	 * Returns true at the first day from the week's start to its end that falls inside the model's
	 * range, and false only if none does.
	 */
	private boolean isInside(WeekModel week) {
		Range<DateTimeBase> dates = model.getRange();
		for (Date date : DateUtils.dates(week.getDate().getTime(), week.getEndDate().getTime())) {
			if (dates.isInside(new DateTime(date)))
				return true;
		}
		return false;
	}

}
