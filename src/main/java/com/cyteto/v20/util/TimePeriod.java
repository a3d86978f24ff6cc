package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * An instance of this class defines the relation of a
 * beginning and ending time point, that is a time period.
 * The time period is recalculated every time that a
 * date is set. The recalculated value can be asked via
 * getIndustrialHours(). Example: The time period is from 9:00 to 10:00.
 * Then the industrial duration is 1 hour. If the period ends at 10:06 instead,
 * the industrial duration would be 1.1 hours.
 */
public class TimePeriod implements Comparable<TimePeriod>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The beginning of the time lag
	 */
	protected DateTime start;

	/**
	 * The end of the time lag
	 */
	protected DateTime end;

	/**
	 * The duration of the time lag rounded to two decimal places
	 */
	protected Double industrialHours;

	/** The hashCode cached*/
	private int hashCode = -1;

	/** Format HH:MM-HH:MM */
	public static final byte HOURS_AND_MINUTES_FORMAT = 0;

	/** Format using the time strings of start and end */
	public static final byte TIME_FORMAT = 1;

	/** Format using the date and time strings of start and end */
	public static final byte DATE_AND_TIME_FORMAT = 2;

	/** Format showing the duration as HH:MM */
	public static final byte DURATION_FORMAT = 3;

	/** Format showing the duration in years, days, hours and minutes */
	public static final byte AGE_FORMAT = 4;

	/** Format using the date strings of start and end */
	public static final byte DATE_FORMAT = 5;

	/**
	 * Get the start of the time period
	 * @return The start dateTime object
	 */
	public DateTime getStart () { return start; }

	/**
	 * Get the end of the time period
	 * @return The end dateTime object
	 */
	public DateTime getEnd () { return end; }

	/**
	 * Sets both date_start and date_end to the current time
	 */
	public TimePeriod () {
		set (new DateTime (), new DateTime ());
	}

	/**
	 * Create a new time period
	 * @param start The start of the time period. If null is passed, the current time will be used
	 * @param end The end of the time period. If null is passed, the current time will be used
	 */
	public TimePeriod (Date start, Date end) {
		// Each Date is wrapped before set runs; what a null Date turns into depends on DateTime,
		// not on set.
		this (new DateTime (start), new DateTime (end));
	}

	public TimePeriod (DateTime start, DateTime end) {
		set (start, end);
	}

	/**
	 * Create a new time period
	 * @param start The start of the time period. If null is passed, the current time will be used
	 * @param end The end of the time period. If null is passed, the current time will be used
	 * @param industrialHours The industrial duration of the TimePeriod
	 */
	public TimePeriod (DateTime start, DateTime end, Double industrialHours) {
		set (start, end);
		setIndustrialHours (industrialHours);
	}

	/**
	 * Copy constructor
	 * @param original The time period that will be copied.
	 */
	public TimePeriod (TimePeriod original) {
		set (original.start, original.end);
		// This is taken after set, so the original's industrial hours win over the value set has
		// just recalculated.
		industrialHours = original.getIndustrialHours ();
	}

	/**
	 * Set the start date of the time period.
	 * @param start The new start date.
	 */
	public void setStart (DateTime start) {
		// A new start that lies after the current end is swapped by set, so the result may not
		// keep the given value as its start.
		set (start, end);
	}

	/**
	 * Set the end date of the time period.
	 * @param end The new end date.
	 */
	public void setEnd (DateTime end) {
		set (start, end);
	}

	/**
	 * Set the start date of the time period.
	 * @param start The new start date.
	 */
	public void setStart (Date start) {
		set (new DateTime (start), end);
	}

	/**
	 * Set the end date of the time period.
	 * @param end The new end date.
	 */
	public void setEnd (Date end) {
		set (start, new DateTime (end));
	}

	/**
	 * Set the date start and the date end times.
	 * It is always guaranteed, that the start date is not
	 * higher than than the end date. The industrial duration is
	 * automatically recalculated and set. This is also the case,
	 * if the method is called for the default constructor. Null dates
	 * are considered to be equal to the current time. If both dates are null,
	 * the duration is silently set to 0.
	 * @param start The new start date. If null is passed, then start equals the current time.
	 * @param end The new end date. If null is passed, then end equals the current time.
	 */
	public void set (DateTime start, DateTime end) {
		boolean zeroDuration = false;

		// The null check has to come before the defaults below, because once they are filled in a
		// zero duration could no longer be told apart.
		if ((start == null)&&(end == null))
			zeroDuration = true;
		if (start == null)
			start = new DateTime ();
		if (end == null)
			end = new DateTime ();

		//Values are interchanged to guarantee start < end
		if (start.compare (end) <= 0) {
			// Both ends are copied, so later changes to this period's start or end never reach the
			// caller's objects, and the caller's never reach this period.
			this.start = new DateTime (start);
			this.end   = new DateTime (end);
		} else {
			this.start = new DateTime (end);
			this.end   = new DateTime (start);
		}
		// Any explicit industrial hours are overwritten here, so setIndustrialHours must be called
		// after set, as the three-argument constructor does.
		if (zeroDuration)
			industrialHours = new Double (0);
		else
			industrialHours = new Double (Value.round (getHours (), 2));
		hashCode = -1;
	}

	/**
	 * Method that checks if a given date is before the start of the time period
	 * @param date The date which will be compared to the start of the time period.
	 * @return True if the date is before the start of the TimePeriod, false otherwise.
	 */
	public boolean isBefore (DateTime date) { return isBefore (date.getTime ()); }

	/**
	 * Method that checks if a given date is after the end of the TimePeriod
	 * @param date The date that will be compared to the end of the TimePeriod.
	 * @return True if the date is after the end of the TimePeriod, False otherwise.
	 */
	public boolean isAfter (DateTime date) { return isAfter (date.getTime ()); }

	/**
	 * Method that checks if a given date is before the start of the time period
	 * @param date The date which will be compared to the start of the time period.
	 * @return True if the date is before the start of the TimePeriod, false otherwise.
	 */
	public boolean isBefore (Date date) { return date.before (start.getTime ()); }

	/**
	 * Method that checks if a given date is after the end of the TimePeriod
	 * @param date The date that will be compared to the end of the TimePeriod.
	 * @return True if the date is after the end of the TimePeriod, False otherwise.
	 */
	public boolean isAfter (Date date) { return date.after (end.getTime ()); }

	/**
	 * Checks, if a date is within the range of a time period.
	 * @param date Check, if this date falls within the current time period
	 * @return True, if the date is within the current time period.
	 **/
	public boolean isInside (DateTime date) { return isInside (date.getTime ()); }

	/**
	 * Checks, if a date is within the range of a time period.
	 * @param date Check, if this date falls within the current time period
	 * @return True, if the date is within the current time period.
	 **/
	public boolean isInside (Date date) {
		// Both bounds are inclusive, so a date equal to start or end counts as inside.
		return !isBefore (date) && !isAfter (date);
	}

	/**
	 * Checks, if a time period is within the range of a time period.
	 * @param period The time period that will be checked
	 * @return True if the time period falls within the current one,
	 *         false if only a part of the period falls within the current
	 *         one.
	 */
	public boolean isInside (TimePeriod period) {
		return isInside (period.getStart (), period.getEnd ());
	}

	/**
	 * Checks, if a time period is within the range of a time period.
	 * @param start The start of the time period to be checked.
	 * @param end The end of the time period to be checked.
	 * @return True if the time period falls within the current one,
	 *         false if only a part of the period falls within the current
	 *         one.
	 */
	public boolean isInside (DateTime start, DateTime end) {
		return isInside (start.getTime (), end.getTime ());
	}

	/**
	 * Checks, if a time period is within the range of a time period.
	 * @param start The start of the time period to be checked.
	 * @param end The end of the time period to be checked.
	 * @return True if the time period falls within the current one,
	 *         false if only a part of the period falls within the current
	 *         one.
	 */
	public boolean isInside (Date start, Date end) {
		// This only tests the two ends against this period; with the inclusive bounds, a period
		// identical to this one is inside it.
		return isInside (start)&&isInside (end);
	}

	/**
	 * Checks if the current period overlaps another TimePeriod. Touching point between the two TimePeriods counts as an overlapping.
	 * @param timePeriod The TimePeriod that will be checked for overlappping
	 * @return True if there is an overlapping between the two TimePeriods, false otherwise.
	 */
	public boolean overlaps (TimePeriod timePeriod) {
		if ((isInside (timePeriod.start))||(isInside (timePeriod.end))||
				(timePeriod.isInside (start))||(timePeriod.isInside (end)))
			return true;
		return false;
	}

	/**
	 * Checks if two TimePeriods really overlap, i.e. if they do have a common interval.
	 * Two periods that touch only touch only, count as NOT overlapping
	 */
	public boolean trueOverlap (TimePeriod timePeriod) {
		// A zero-length period never truly overlaps, not even when it lies inside the other one.
		if ((timePeriod.getMsecs () == 0)||(getMsecs () == 0))
			return false;

		if ((timePeriod.start.compare (start) >= 0)&&(timePeriod.start.compare (end) < 0))
			return true;

		if ((timePeriod.end.compare (start) > 0)&&(timePeriod.end.compare (end) <= 0))
			return true;

		// This case covers the other period fully enclosing this one, which the two checks above
		// miss.
		if ((timePeriod.end.compare (end) >= 0)&&(timePeriod.start.compare (start) <= 0))
			return true;
		return false;
	}

	/**
	 * Unites a new TimePeriod with the current one. The current TimePeriod is changed!
	 * @param timePeriod The time period that will be unite with the current TimePeriod.
	 * @return True if the TimePeriod could be united with the current TimePeriod. False if it does not fit into the current TimePeriod. In case of False, the current TimePeriod keeps unchanged.
	 */
	public boolean uniteWith (TimePeriod timePeriod) {
		// It uses the inclusive overlaps, so touching periods are merged as well, e.g. 9-10 with
		// 10-11 gives 9-11.
		if (!overlaps (timePeriod))
			return false;

		// The other period's DateTime objects are used here directly; set below copies them, so no
		// object is shared after the call.
		if (timePeriod.start.compare (start) < 0)
			start = timePeriod.start;
		if (timePeriod.end.compare (end) > 0)
			end = timePeriod.end;

		set (start, end);

		if (this.industrialHours == null)
			this.industrialHours = timePeriod.getIndustrialHours ();
		else {
			if(timePeriod.getIndustrialHours()!=null)
				this.industrialHours =
					new Double(this.getIndustrialHours ().doubleValue ()+
									 timePeriod.getIndustrialHours ().doubleValue ());
		}
		// This overwrites the summed industrial hours worked out above, so after a merge they
		// always equal the rounded real duration.
		this.industrialHours = new Double(Value.round (getHours (), 2));
		return true;
	}

	/**
	 * Cut a timePeriod from the current period, i.e. the intersection of the
	 * two periods.
	 * @param period The time period that will be intersected with the current TimePeriod.
	 * @return The intersection of the two periods. Null if there is no intersection
	 */
	public TimePeriod cut (TimePeriod period) {
		if (!overlaps (period))
			return null;

		// Start takes the later of the two starts and end the earlier of the two ends; with
		// periods that only touch, the result has zero length.
		DateTime newStart = period.isBefore (start) ? period.start : start;
		DateTime newEnd = period.isAfter (end) ? period.end : end;

		return new TimePeriod (newStart, newEnd);
	}

	/**
	 * Get the lag in milliseconds between the beginning and the end of the TimePeriod.
	 * @return The duration in milliseconds.
	 */
	public long getMsecs () { return end.getTime ().getTime ()-start.getTime ().getTime (); }

	/**
	 * Get the lag in minutes between the beginning and the end of the TimePeriod.
	 * @return The duration in minutes.
	 */
	public long getMinutes () { return getMsecs ()/1000/60; }

	/**
	 * Get the lag in hours between the beginning and the end of the TimePeriod.
	 * @return The duration in hours.
	 */
	public double getHours () { return (double)getMsecs ()/(double)1000/(double)60/(double)60; }

	/**
	 * Set the industrial duration of this TimePeriod.
	 * @param industrialHours The industrial duration
	 */
	public void setIndustrialHours (Double industrialHours) {
		this.industrialHours = industrialHours;
	}

	/**
	 * Get the industrial duration between the beginning and the end of the time period.
	 * In opposite to the method getHours, this method returns a value that depends on the
	 * exact DateTime of the TimePeriod. The industrial duration can be set explicitly,
	 * otherwise it is guessed from the real duration.
	 * @return The duration in hours.
	 */
	public Double getIndustrialHours () { return industrialHours; }

	/**
	 * Get a duration between the beginning and the end of the TimePeriod in the format of
	 * a {@link com.cyteto.v20.util.Duration}.
	 * @return The duration in a convenient format.
	 */
	public Duration getDuration () { return new Duration (24.0, getHours ()); }

	/**
	 * Modify the date_end of the time period by the given number of minutes.
	 * The date_start is kept and the date_end is set to the calculated value.
	 * The duration is recalculated. If necessary
	 * date_start and date_end are interchanged.
	 * @param minutes Set the time period to that number of minutes.
	 */
	public void setMinutes (int minutes) {
		// The end is moved in place to start plus minutes; set then makes copies and swaps when
		// minutes is negative.
		end.setTime (start.getTime ());
		end.add (Calendar.MINUTE, minutes);
		set (start, end);
	}

	/**
	 * Modify the date_end of the time period by the given number of hours rounded to whole minutes.
	 * The date_start is kept and the date_end is set to the calculated value.
	 * The duration is recalculated. If necessary
	 * start and end are interchanged.
	 * @param hours Set the time period to that number of hours.
	 */
	public void setTimeInHours (double hours) {
		// Example: 1.255 hours gives 75.3 minutes, which round to 75.
		double minutes = hours * 60;
		minutes = Value.round (minutes, 0);
		setMinutes ((int)minutes);
	}

	/**
	 * Modify the the period by the given number of minutes. The start and the end are
	 * both moved by the given number of minutes.
	 * @param minutes The number of minutes that wil be added to the start end end of the object.
	 */
	public void shiftByMinutes (int minutes) {
		// Both ends are changed in place without calling set, so industrialHours keeps its old
		// value; the cached hashCode is cleared.
		start.add (Calendar.MINUTE, minutes);
		end.add (Calendar.MINUTE, minutes);
		hashCode = -1;
	}

	/**
	 * Modify the the period by the given number of hours. The
	 * value is rounded to whole minutes. The start and the end are
	 * both moved by the given number of hours.
	 * @param hours The number of hours that wil be added to the start end end of the object.
	 */
	public void shiftByHours (double hours) {
		double minutes = hours * 60;
		minutes = Value.round (minutes, 0);
		shiftByMinutes ((int)minutes);
	}

	/**
	 * Pronting the time period in a readable format.
	 *
	 * @return A string containing the ime period in a readable format.
	 */
	public String toString () {
		return toString (HOURS_AND_MINUTES_FORMAT);
	}
		
	public String toString (byte format) {
		String result = null;
		
		int hourStart = start.get (Calendar.HOUR_OF_DAY);
		// Since set guarantees start <= end, this condition is true only when the ends are out of
		// order.
		if ( hourStart==0 && (start.compare(end)>0))
			hourStart=24;
		
		int hourEnd = end.get (Calendar.HOUR_OF_DAY);
		// A midnight end after the start is shown as 24:00, so 22:00 to next-day 00:00 prints as
		// 22:00-24:00.
		if (hourEnd==0 && (end.compare (start) >0) &&
				(end.get (Calendar.MINUTE)==0))
			hourEnd=24;
		
		if (format == HOURS_AND_MINUTES_FORMAT)
			result = twoDigits (hourStart) + ":" + twoDigits (start.get (Calendar.MINUTE))+"-"+
			twoDigits (hourEnd)+":"+twoDigits (end.get (Calendar.MINUTE));
		else if (format == TIME_FORMAT)
			result = start.getTimeString ()+"-"+end.getTimeString ();
		else if (format == DATE_AND_TIME_FORMAT)
			result = start.getDateTimeString ()+"-"+end.getDateTimeString ();
		else if (format == DATE_FORMAT)
			result = start.getDateString ()+"-"+end.getDateString ();
		else if (format == DURATION_FORMAT) {
			double duration = getHours ();
			int hours = (int)duration;
			// Rounding can give 60, which is carried into the next hour.
			int minutes =(int)Value.round ((duration-hours)*60, 0);
			if (minutes == 60) {
				hours++;
				minutes = 0;
			}
			result ="" + twoDigits (hours)+":"+twoDigits (minutes);
		} else if (format == AGE_FORMAT) {
			double duration = getHours ();
			int days = (int)(duration / 24);
			// Years are whole blocks of 365 days, with no leap days; e.g. 800 days print as "2 y
			// 70 d".
			int years = days / 365;
			if (days<1) {
				int hours = (int)duration;
				int minutes =(int)Value.round ((duration-hours)*60, 0);
				if (minutes == 60) {
					hours++;
					minutes = 0;
				}
				result =""+hours+":"+twoDigits (minutes)+ " h";
			} else if (years<1) {
				result = days + " d ";
				duration = duration - (days * 24);
				int hours = (int)duration;
				int minutes =(int)Value.round ((duration-hours)*60, 0);
				if (minutes == 60) {
					hours++;
					minutes = 0;
				}
				result +="" + hours + ":"+twoDigits (minutes)+ " h";
			} else {
				result = years + " y ";
				days = days - 365 * years;
				result += days + " d";
			}
		}
		
		return result;
	}



	/**
	 * Prints the time period in a form that can be better used for
	 * debugging purposes.
	 *
	 * @return A string containing the ime period in a readable format.
	 */
	public String debug () {
		return start.getTime ().getTime ()+"-"+end.getTime ().getTime ();
	}

	/**
	 * Parse a time period from a string. The string should be in military
	 * 24 hour format (HHMM-HHMM).
	 * The duration of the time period is recalculated, if a new date is set.
	 * If the date_end of the time period is lower than the date_start, then date_end
	 * is increased by one day.
	 * @param text The string that contains the time period. Examples are 16:45-18:25 or 1645-1825 or 16:45-1825.
	 * @return The newly created TimePeriod. If the format is, however, not valid, a null value is returned.
	 */
	public static TimePeriod parse (String text) {
		return parse (text, null);
	}

	/**
	 * Parse a time period from a text string that is then set to the date date.
	 * The string should be in military
	 * 24 hour format (HHMM-HHMM). It contains only time information that is incorporated
	 * into the date, other date information is kept.
	 * If the date_end of the time period is lower than the date_start, then date_end
	 * is increased by one day.
	 * @param text The string which contains the time period. Examples are 16:45-18:25 or 1645-1825 or 16:45-1825.
	 * @param date This parameter contains the date to which the a certain time will be added to.
	 * @return The newly created TimePeriod. If the format is, however, not valid, a null value is returned.
	 */
	public static TimePeriod parse (String text, DateTime date) {
		return parse (text, date, HOURS_AND_MINUTES_FORMAT);
	}

	public static TimePeriod parse (String text, DateTime date, byte format) {
		return parse (text, date, format, false);
	}
	/**
	 * Parse a time period from a text string that is then set to the currentTime date.
	 * The string should be in military
	 * 24 hour format (HHMM-HHMM). It contains only time information that is incorporated
	 * into the date, other date information is kept.
	 * If the date_end of the time period is lower than the date_start, then date_end
	 * is increased by one day.
	 * @param text The string which contains the time period. Examples are 16:45-18:25 or 1645-1825 or 16:45-1825.
	 * @param date This parameter contains the date to which the a certain time will be added to.
	 * @param automaticTimeOrder If this variable is set to true, null is returned
	 *          when the parsed end lies before the parsed start.
	 */
	public static TimePeriod parse (String text, DateTime date,
																	byte format, boolean automaticTimeOrder) {
		int divider;
		String startString, endString;

		// The result starts as the given date, or now, so that hour and minute can be set on it;
		// the date part is kept.
		TimePeriod result = (date==null)?new TimePeriod ():new TimePeriod (date, date);
		try {
			divider = text.indexOf ("-");
			startString = text.substring (0, divider).trim ();
			endString   = text.substring (divider+1).trim ();

			if (format==HOURS_AND_MINUTES_FORMAT) {

				divider=startString.indexOf (":");
				String hoursString, minutesString;
				hoursString = startString;
				minutesString="00";
				if (divider != -1) {
					hoursString   = startString.substring (0, divider).trim ();
					minutesString = startString.substring (divider+1).trim ();
				} else
					if (startString.length () > 2) {
						hoursString = startString.substring (0, startString.length ()-2);
						minutesString = startString.substring (startString.length ()-2);
					}

				int hours = new Value (hoursString).intValue ();
				int minutes = new Value (minutesString).intValue ();

				// Hours of 24 or more are clamped to 24:00; Calendar carries that over to midnight
				// of the next day.
				if (hours >= 24) {
					hours = 24;
					minutes = 0;
				}
				if (hours < 0) {
					hours = 0;
					minutes = 0;
				}
				minutes = minutes > 59 ? 59 : minutes;
				minutes = minutes < 0 ? 0 : minutes;

				result.start.set (Calendar.HOUR_OF_DAY, hours);
				result.start.set (Calendar.MINUTE, minutes);
				result.start.set (Calendar.SECOND, 0);
				result.start.set (Calendar.MILLISECOND, 0);

				divider=endString.indexOf (":");
				hoursString = endString;
				minutesString="00";
				if (divider != -1) {
					hoursString   = endString.substring (0, divider).trim ();
					minutesString = endString.substring (divider+1).trim ();
				} else
					if (endString.length () > 2) {
						hoursString = endString.substring (0, endString.length ()-2);
						minutesString = endString.substring (endString.length ()-2);
					}
				hours = new Value (hoursString).intValue ();
				minutes = new Value (minutesString).intValue ();
				if (hours >= 24) {
					hours = 24;
					minutes = 0;
				}
				if (hours < 0) {
					hours = 0;
					minutes = 0;
				}
				minutes = minutes > 59 ? 59 : minutes;
				minutes = minutes < 0 ? 0 : minutes;

				result.end.set (Calendar.HOUR_OF_DAY, hours);
				result.end.set (Calendar.MINUTE, minutes);
				result.end.set (Calendar.SECOND, 0);
				result.end.set (Calendar.MILLISECOND, 0);

				// An end before the start is taken to be on the next day, e.g. 22:00-02:00 ends at
				// 02:00 the following day.
				if (result.end.compare (result.start) < 0)
					result.end.add (Calendar.DATE, 1);
			} else 	if (format==TIME_FORMAT) {
				result.start =  (date==null)?new DateTime ():new DateTime (date);
				result.start.setTimeFromTimeString (startString, false);
				result.end =  (date==null)?new DateTime ():new DateTime (date);
				result.end.setTimeFromTimeString (endString, false);
			} else 	if (format ==DATE_FORMAT) {
				result.start =  new DateTime (startString, false);
				result.end =  new DateTime (endString, false);
			} else {
				result.start =  new DateTime ();
				result.start.setTimeFromDateTimeString (startString, false);
				result.end =  new DateTime ();
				result.end.setTimeFromDateTimeString (endString, false);
			}
			// This check can only hit in the non-hour formats, because the hour format has already
			// moved a reversed end to the next day.
			if (automaticTimeOrder && result.end.compare (result.start)<0)
				return null;
			result.set (result.start, result.end);
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}

	private static String twoDigits (int number) {
		if (number < 10)
			return "0"+number;
		else
			return "" + number;
	}

	/**
	 * This function cuts the given time period out of the current time period and returns
	 * a (possibly empty) TimePeriods object. This object does
	 * then not contain the cut-out time period.
	 * @param timePeriod The time period that will be cut out
	 * @return The newly created time_periods class.
	 */
	public TimePeriods cutOut (TimePeriod timePeriod) {
		TimePeriods timePeriods = new TimePeriods ();

		// A period that does not overlap is returned itself, not a copy, so later changes to the
		// result reach this object.
		if (!overlaps (timePeriod)) {
			timePeriods.add (this);
			return timePeriods;
		}

		TimePeriod dc;
		// The piece after the cut-out part is added first; the TimePeriods add still puts the
		// pieces in its own order.
		if ((isInside (timePeriod.getEnd ()))&& (timePeriod.getEnd ().compare (end)!=0)) {
			dc = new TimePeriod (timePeriod.getEnd (), end);
			timePeriods.add (dc);
		}
		if ((isInside (timePeriod.getStart ()))&& (timePeriod.getStart ().compare (start)!=0)) {
			dc = new TimePeriod (start, timePeriod.getStart ());
			timePeriods.add (dc);
		}
		return timePeriods;
	}

	/**
	 * Set the current time_period to a certain day. Time information kept.
	 * @param year The year to which the method is applied
	 * @param day The day to which the method is applied. 1 refers to the first of January, 366 to the 31st of December in a leap year.
	 */
	public void setDay (int year, int day) {
		// The number of days from start to end is kept, so a period that crosses midnight still
		// ends on the following day after the move.
		int dayOffset = (int)start.daysUntil (end);

		start.set (Calendar.YEAR, year);
		start.set (Calendar.DAY_OF_YEAR, day);
		end.set (Calendar.YEAR, year);
		end.set (Calendar.DAY_OF_YEAR, day);
		end.add (Calendar.DAY_OF_YEAR, dayOffset);

		// The industrial hours are kept, because set would recalculate them from the new dates.
		Double saveIndustrialHours = industrialHours;
		set (start, end);
		industrialHours = saveIndustrialHours;
	}

	/**
	 * Check if an object equals the current TimePeriod
	 * @param o The TimePeriod that will be compared to the current TimePeriod
	 * @return True if the current TimePeriod equals o. The comparison tests
	 *          start and end, and nothing else.
	 */
	public boolean equals (Object o) {
		// Only start and end are compared.
		if (!(o instanceof TimePeriod))
			return false;
		TimePeriod d = (TimePeriod)o;
		if (start.equals (d.start) && end.equals (d.end))
			return true;
		return false;
	}

	/**
	 * Compare the start of another TimePeriod with the start of the current TimePeriod
	 * @param td The TimePeriod that will be compared to the current TimePeriod
	 * @return The result of comparing the start dates. A missing start is ordered first.
	 */
	public int compareTo (TimePeriod td) {
		if (start==null) {
			if (td.start==null)
				return 0;
			else
				return -1;
		}
		if (td.start==null) {
			if (start==null)
				return 0;
			else
				return 1;
		}
		return start.compare (td.start);
	}

	public int hashCode () {
		// The hash is cached on first use; the mutating methods clear it, so it is worked out
		// again after a change.
		if (hashCode==-1)
			hashCode = toString (DATE_AND_TIME_FORMAT).hashCode ();
		return hashCode;
	}

	/**
	 * This returns the parts of timePeriod outside this period, as at most two pieces between the
	 * two periods' ends.
	 */
	public TimePeriods extendToInclude (TimePeriod timePeriod) {
		TimePeriods result = new TimePeriods ();

		if (!isInside (timePeriod)) {
			// Both pieces are added, before and after this period.
			if (timePeriod.isInside (this)) {
				result.add (timePeriod.getStart (), start);
				result.add (end, timePeriod.getEnd ());
			} else {
				if (trueOverlap (timePeriod)) {
					if (isBefore (timePeriod.getStart ()))
						result.add (timePeriod.getStart (), start);
					else
						result.add (end, timePeriod.getEnd ());
				} else
					if (isBefore (timePeriod.getStart ()))
						result.add (timePeriod.getStart (), start);
					else
						result.add (end, timePeriod.getEnd ());
			}
		}
		return result;
	}
}
