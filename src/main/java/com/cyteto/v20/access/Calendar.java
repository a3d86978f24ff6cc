package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.time.PureDate;

/**
 * A calendar, typically a vacation calendar.
 */
public interface Calendar {
	
	
	/**
	 * Checks whether the given day is a working day.
	 * @param application The application.
	 * @param date A date.
	 * @return Byte constants from CalendarDayStatus.
	 */
	public byte isWorkingDay( Application application , PureDate date );
	
}
