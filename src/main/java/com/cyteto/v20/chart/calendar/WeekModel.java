/*
 * One week of a calendar, with its dates and days.
 */
package com.cyteto.v20.chart.calendar;

import com.cyteto.v20.util.DateTime;

import java.util.List;

public interface WeekModel {
	public List<DayModel> getDays();
	public DateTime getDate();
	public DateTime getEndDate();	
}
