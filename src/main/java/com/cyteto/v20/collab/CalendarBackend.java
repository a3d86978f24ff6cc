package com.cyteto.v20.collab;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.collab.icalendar.Event;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.util.DateTime;

import java.util.List;

/**
 * A CalendarBackend provides an iCal interface to the calendar entries
 * of one client.
 */
public interface CalendarBackend {


	/**
	 * The returned event events are sorted by CATEGORY.
	 * 
	 * @param from may be null
	 * @param until may be null
	 * @return all events with the specified interval. Category is always != null.
	 */
	List<Event> loadEvents(DateTime from, DateTime until);


	/**
	 * A creates or replaces the specified event.
	 */
	void create(Event event) throws DatastoreException, ApplicationException;


	/**
	 * A returns a timestamp that reflects the content. Any change yields
	 * in a change of the timestamp. Different contents frequently yield
	 * different timestamps, some identical timestamps for different contents 
	 * must be tolerated
	 */
	long getTimestamp();


	/**
	 * Removes the event with this uid.
	 */
	void delete(String uid) throws DataNotFoundException, DatastoreException, AccessException, ApplicationException;


	/**
	 * Updates the specified event. 
	 * @param event Not including uid or timestamp.
	 * @throws DataNotFoundException If uid does not exist
	 * @throws DatastoreException For technical db reasons
	 */
	void update(Event event)
	throws DataNotFoundException, DatastoreException, ApplicationException;


}
