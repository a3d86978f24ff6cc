/*
 * One month of a calendar, split into weeks.
 */
package com.cyteto.v20.chart.calendar;

import com.cyteto.v20.util.DateTime;

import java.util.List;

public interface MonthModel {
	public List<WeekModel> getWeeks();
	public DateTime getDate();
}
