package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;

import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class contains a list of non-overlapping TimePeriod. Time periods that
 * overlap are automatically merged.
 */
public class TimePeriods {

	
	//***************************************************************************
	// Data
	//***************************************************************************
	
	protected Vector<TimePeriod> periods = new Vector<TimePeriod> ();
	
	
	//***************************************************************************
	// Operations
	//***************************************************************************

	public TimePeriods () {}
	
	/**
	 * Each period is merged in through add, so the ordering and merging rules apply to the copy.
	 */
	public TimePeriods (TimePeriods original) {
		add (original);
	}
	
	/**
	 * Get the current number of TimePeriods
	 */
	public int size () { return periods.size (); }

	/**
	 * Get the current number of TimePeriods
	 */
	public int periodCount () { return this.size (); }
	
	/**
	 * Get the TimePeriod at a certain index
	 */
	public TimePeriod get (int index) { return periods.elementAt (index); }

	/**
	 * Get the TimePeriod at a certain index
	 */
	public TimePeriod getPeriod (int index) { return get (index); }
		
	/**
	 * Remove the TimePeriod at a certain index
	 */
	public void remove (int index) {
		periods.removeElementAt (index);
	}

	/**
	 * Remove a TimePeriod with a certain start date from the TimePeriods
	 */
	public void remove (DateTime start) {
		for (int i=0 ; i<periodCount () ; i++) {
			TimePeriod timePeriod = getPeriod (i);
			if (timePeriod.getStart ().compare (start)==0) {
				remove (i);
				return;
			}
		}
	}
	
	/**
	 * Add a list of TimePeriods to the current list. They are inserted at the correct
	 * place.
	 * @param periods The time periods that will be inserted into the TimePeriods
	 */
	public void add (TimePeriods periods) {
		if (periods == null)
			return;
		for (int i=0 ; i<periods.periodCount () ; i++)
			add (periods.getPeriod (i));
	}

	/**
	 * Add a time period to the TimePeriods. This method first merges the TimePeriod
	 * with all existing TimePeriods it overlaps. Then the resulting time period
	 * is inserted at the correct place.
	 * @param timePeriod The TimePeriod which will be added.
	 */
	public void add (TimePeriod timePeriod) {
		int p;

		// This repeats until no stored period merges; each merge can grow timePeriod so that it
		// reaches a further neighbour.
		do {
			for (p=0 ; p<periods.size () ; p++)
				if (timePeriod.uniteWith (getPeriod (p))) {
					periods.removeElementAt (p);
					break;
				}
		} while (p != periods.size ());

		for (p=0 ; p<periods.size () ; p++)
			if (getPeriod (p).isBefore (timePeriod.start)) {
				periods.insertElementAt (timePeriod, p);
				break;
			}
		if (p==periods.size ())
			periods.addElement (timePeriod);
	}

	/**
	 * Add a time period from the start to the end. If the TimePeriod
	 * overlaps any TimePeriod, they are merged.
	 * @param start The start of the new time period. If a null value is given, the current time is used.
	 * @param end The end of the new time period. If a null value is given, the current time is used.
	 */
	public void add (DateTime start, DateTime end) {
		add (new TimePeriod (start, end));
	}


	/**
	 * Add a time period from the start to the end. If the TimePeriod
	 * overlaps any TimePeriod, they are merged.
	 * @param start The start of the new time period.
	 * @param end The end of the new time period.
	 */
	public void add (Date start, Date end) {
		add (new TimePeriod (start, end));
	}

	/**
	 * Get the number of minutes that are briefly the joint lengths of all time periods.
	 * @return The number of minutes represented by the TimePeriods object.
	 */
	public int getTimeInMinutes () {
		int result = 0;
		for (int p=0 ; p<periodCount () ; p++)
			result += getPeriod (p).getMinutes ();

		return result;
	}

	/**
	 * Get the hours that are briefly the joint lengths of all time periods.
	 * @return The number of hours represented by the TimePeriods object.
	 */
	public double getTimeInHours () {
		double result = 0;
		for (int p=0 ; p<periodCount () ; p++)
			result += getPeriod (p).getHours ();

		return result;
	}

	/**
	 * Get the hours that are briefly the joint lengths of all time periods.
	 * @param industrial If set to true the industrial time will be calculated.
	 * @return The number of hours represented by the TimePeriods object.
	 */
	public double getTimeInHours (boolean industrial) {
		double result = 0.0;
		for (int p=0 ; p<periodCount () ; p++){
			if(industrial){
				Double temp = getPeriod (p).getIndustrialHours ();
				if(temp!=null)
					result += temp;
			}
			else{
				result += getPeriod (p).getHours ();
			}
		}
		return result;
	}


	/**
	 * Set the number of minutes that are represented by the time periods
	 * object.
	 * @param minutes The number of minutes that are represented by the time period.
	 */
	public void setTimeInMinutes (int minutes, DateTime start) {
		TimePeriod tp;
		if (minutes>getTimeInMinutes ()) {
			if (periodCount ()==0) {
				tp = new TimePeriod (start, start);
				tp.setMinutes (minutes);
				add (tp);
			} else {
				int difference = minutes-getTimeInMinutes ();
				// Only the period at the last index is lengthened to make up the whole difference.
				int lastPeriod = (int)getPeriod (periodCount ()-1).getMinutes ();
				getPeriod (periodCount ()-1).setMinutes (lastPeriod+difference);
			}
		} else {
			if (minutes<getTimeInMinutes ()) {
				int difference = getTimeInMinutes ()-minutes;
				while (difference>0) {
					// Periods at the last index are removed until the remaining difference fits
					// inside one of them, which is then shortened.
					if (difference>=getPeriod (periodCount ()-1).getMinutes ()) {
						difference = (int)(difference-
															 getPeriod (periodCount ()-1).getMinutes ());
						periods.removeElementAt (periodCount ()-1);
					} else {
						int lastPeriod = (int)getPeriod (periodCount ()-1).getMinutes ();
						getPeriod (periodCount ()-1).setMinutes (lastPeriod-difference);
						difference-=difference;
					}
				}
			}
		}
	}

	/**
	 * Set the number of hours that are represented by the time periods
	 * object.
	 * @param hours The number of hours that are represented by the time period.
	 */
	public void setTimeInHours (double hours, DateTime start) {
		setTimeInMinutes ((int)Value.round (hours*60, 0), start);
	}

	/**
	 * Parse list of time periods from a string. The string should contain time periods in military
	 * 24 hour format (HHMM-HHMM) separated by a comma.
	 * @param text The string which contains the time period. Examples are 1645-1825,2100-2230 or 08:45-18:25,20:15-22:30.
	 * @return The newly created TimePeriods. Time periods that cannot be parsed are skipped.
	 */
	public static TimePeriods parse (String text) {
		return parse (text, null);
	}

	/**
	 * Parse a list of time periods from a string. The string should contain time periods in military
	 * 24 hour format (HHMM-HHMM) separated by a comma. The time periods are corrected in so far, that
	 * date_end of a time period is uo to one day away from the date_start.
	 * @param text The string which contains the time period. Examples are 1645-1825,2100-2230 or 08:45-18:25,20:15-22:30.
	 * @param date This parameter contains the date to which the a certain time will be added to.
	 * @return The newly created TimePeriods. Time periods that cannot be parsed are skipped.
	 */
	public static TimePeriods parse (String text, DateTime date) {
		TimePeriods result = new TimePeriods ();
		TimePeriod tp;

		try {
			if (text != null) {
				// Both "," and ";" separate the periods.
				StringTokenizer st = new StringTokenizer (text.trim (), ",;");
				while (st.hasMoreTokens ()) {
					tp = TimePeriod.parse (st.nextToken ().trim (), date);
					if (tp != null)
						result.add (tp);
				}
			}
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}


	
	/**
	 * Cut a time period from the current settings. The result is a list of
	 * the parts of the TimePeriods that lie within the given TimePeriod.
	 * @param timePeriod The TimePeriod that will be intersected with the current list.
	 * @return The intersection of the current time period list with the given TimePeriod.
	 */
	public TimePeriods cutPeriod (TimePeriod timePeriod) {
		TimePeriods result = new TimePeriods ();
		TimePeriod cut;

		for (int p=0 ; p<periodCount () ; p++) {
			cut = getPeriod (p).cut (timePeriod);
			if (cut != null)
				result.add (cut);
		}
		return result;
	}

	/**
	 * Output the time periods in a human-readable format.
	 */
	public String toString () {
		String result = "";
		for (int p=0 ; p<periods.size () ; p++)
			if (p==0)
				result = getPeriod (p).toString ();
			else
				result += ","+getPeriod (p).toString ();
		return result;
	}

	/**
	 * @see com.cyteto.v20.util.TimePeriods#toString()
	 */
	public String toString (byte format) {
		String result = "";
		for (int p=0 ; p<periods.size () ; p++)
			if (p==0)
				result = getPeriod (p).toString (format);
			else
				result += ","+getPeriod (p).toString (format);
		return result;
	}

	/**
	 * Check whether the time list contains a certain TimePeriod
	 * and get it from the time list if yes. Otherwise a null value is given.
	 * @param time The time to check
	 * @return The TimePeriod that contains the time
	 */
	public TimePeriod getPeriod (DateTime time) {

		for (int i=0 ; i<periodCount () ; i++)
			if (getPeriod (i).isInside (time))
				return getPeriod (i);
		return null;
	}

	/**
	 * Check whether the time list contains a certain time.
	 * @param time The time to check
	 * @return True if a time period of the list contains the time, false otherwise.
	 */
	public boolean isInside (DateTime time) {
		for (int i=0 ; i<periodCount () ; i++)
			if (getPeriod (i).isInside (time))
				return true;
		return false;
	}

	/**
	 * Check whether the time list contains a certain TimePeriod.
	 * @param period The time period to check
	 * @return True if a single time period of the list comprises the given
	 *         time period, false otherwise.
	 */
	public boolean isInside (TimePeriod period) {
		DateTime start = period.getStart ();
		DateTime end   = period.getEnd ();
		for (int i=0 ; i<periodCount () ; i++)
			if (getPeriod (i).isInside (start)&&
					getPeriod (i).isInside (end))
				return true;
		return false;
	}



	/**
	 * Frees the given time from reserved times.
	 * This means, the reserved schedule free() will devide
	 * or remove the registered timePeriods
	 * @param begin The start dateTime of the free time periode.
	 * @param end The end dateTime of the free time periode.
	 */
	public void free (DateTime begin, DateTime end) {
		free (new TimePeriod (begin, end));
	}

	/**
	 * Frees the given time from reserved times.
	 * This means, the reserved schedule free() will devide
	 * or remove the registered timePeriods
	 * @param freePeriod The time period that should be freed
	 */
	public void free (TimePeriod freePeriod) {
		if (freePeriod==null)
			return;

		TimePeriod period;
		boolean restart=true;
		while (restart) {
			restart=false;
			// The list changes during this loop, so after each change the scan starts again from
			// index 0.
			for (int i=0 ; i<periodCount () ; i++) {
				period=getPeriod (i);
				if (period.trueOverlap (freePeriod)) {
					TimePeriods pieces=period.cutOut (freePeriod);
					remove (i);
					for (int j=0 ; j<pieces.periodCount () ; j++)
						add (pieces.getPeriod (j));
					restart=true;
					break;
				} else if (freePeriod.getHours ()==0&&
									 period.getHours ()==0&&
									 freePeriod.getStart ().compare (period.getStart ())==0) {
					remove (i);
					restart=true;
					break;
				}
			}
		}
	}

	public void freeAll (TimePeriods removed) {
		for (int i=0 ; i<removed.periodCount () ; i++)
			free (removed.getPeriod (i));
	}

	public TimePeriods cut (TimePeriods removed) {
		TimePeriods cut=new TimePeriods ();
		for (int i=0 ; i<removed.periodCount () ; i++) {
			TimePeriods pieces=cutPeriod (removed.getPeriod (i));
			for (int j=0 ; j<pieces.periodCount () ; j++)
				cut.add (pieces.getPeriod (j));
		}
		return cut;
	}

	public TimePeriods cutOut (TimePeriods removed) {
		// The copy is freed, so this list stays unchanged.
		TimePeriods cutOut=new TimePeriods (this);
		cutOut.freeAll (removed);
		return cutOut;
	}

	/**
	 * Move a TimePeriods to another day other than the current one. That means
	 * for each TimePeriod, the start and the end date will be moved to another day.
	 * @param year The year to which the TimePeriods will be moved to.
	 * @param day The day to move the TimePeriods to (1 refers to the 1st of January, 366 to the 31st of December in a leap year).
	 */
	public void setDay (int year, int day) {
		for (int i=0 ; i < periods.size () ; i++)
			periods.elementAt (i).setDay (year, day);
	}

	/**
	 * Gets the index of the TimePeriod, which holds the
	 * start dateTime of the given period.
	 * @param period Search index of this timePeriod
	 * @return The index of the matching TimePeriod, -1, iff no
	 *         period touches the given period
	 */
	public int getPeriodIndex (TimePeriod period) {
		DateTime time = period.getStart ();
		for (int i=0 ; i<periodCount () ; i++)
			if (getPeriod (i).isInside (time))
				return i;
		return -1;
	}

	/**
	 * Verifies if a TimePeriod really overlaps
	 * one of the TimePeriods.
	 * @param period
	 * @return True, iff there is an overlap.
	 */
	public boolean trueOverlap (TimePeriod period) {

		TimePeriod temp;
		for (int i=0 ; i<periodCount () ; i++) {
			temp=getPeriod (i);
			if (temp.trueOverlap (period))
				return true;
		}
		return false;
	}

	/**
	 * Checks if a time period overlaps with at least one of the stored
	 * TimePeriods.
	 * @param period The time period to check.
	 * @return Iff there is an overlapping, true is returned, false
	 *         otherwise.
	 */
	public boolean overlaps (TimePeriod period) {
		TimePeriod temp;
		for (int i=0 ; i<periodCount () ; i++) {
			temp=getPeriod (i);
			if (temp.overlaps (period))
				return true;
		}
		return false;
	}

	public DateTime getStart () {
		if (size ()==0)
			return null;
		// add() keeps the ascending order, so index 0 is the earliest period.
		return new DateTime (get (0).getStart ());
	}

	public DateTime getEnd () {
		if (size ()==0)
			return null;
		return new DateTime (get (size ()-1).getEnd ());
	}

	/**
	 * Inverts the TimePeriods
	 * @return The inverted TimePeriods
	 */
	public TimePeriods invert () {
		if (size()==0)
			return new TimePeriods ();
		
		TimePeriods result = new TimePeriods ();
		// This starts from one span between the two outer periods and removes every stored period,
		// leaving only the gaps.
		result.add (new TimePeriod (getStart(), getEnd ()));
		for (int i=0 ; i<size() ; i++)
			result.free (get(i));
		return result;
	}

	public Iterator<TimePeriod> iterator () {
		return periods.iterator ();
	}
}
