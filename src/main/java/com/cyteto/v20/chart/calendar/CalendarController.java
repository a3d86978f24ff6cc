package com.cyteto.v20.chart.calendar;

import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.util.DateTime;

/**
 * Turns calendar entries and clicks into actions for the GUI controller.
 */
public interface CalendarController extends Controller {
	
	/**
	 * Returns the input action for the entry.
	 * 
	 * @param entry the entry
	 * @return the action
	 */
	public String createInputAction(CalendarEntry entry);

	/**
	 * Returns the action for opening the entry.
	 * 
	 * @param entry the entry
	 * @return the action
	 */
	public String createHrefAction(CalendarEntry entry);
	
	/**
	 * Column is an index into the model's columns; start is the time that was picked.
	 */
	public void createNew(int column, DateTime start);
	public void open(CalendarEntry entry);
	
}
