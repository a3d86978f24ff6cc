/*
 * Stores a span of time as decimal hours together with an hours-per-day factor, and converts it to
 * and from day counts and "h:mm" strings. Values come in through the constructors or setters, and
 * format() picks one of several renderings by its DURATION_FORMAT code. Any other code, including
 * HOURS_DECIMAL, falls back to hours with two decimals. precision affects only the day output.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

import java.text.NumberFormat;

/**
 * Represents any length of time. Define hours as decimal or as x:y.
 * Also calculates days.
 */
public class Duration {


	
	public static final byte DURATION_FORMAT_HOURS_DECIMAL = 0;
	public static final byte DURATION_FORMAT_HOURS = 1;
	public static final byte DURATION_FORMAT_DAYS = 2;
	public static final byte DURATION_FORMAT_HOURS_AND_DAYS = 3;
	
	
	
	private double hoursPerDay;
	
	private double hours;
	
	/**
	 * Decimal places used when rounding day values in getDays and daysString.
	 */
	private int precision = 3;
	
	
	
	public Duration( double hoursPerDay) {
		this.hoursPerDay = hoursPerDay;
	}
	
	public Duration( double hoursPerDay, double hours) {
		this.hoursPerDay = hoursPerDay;
		setHours( hours);
	}
	
	public Duration( double hoursPerDay, String hoursString) {
		this.hoursPerDay = hoursPerDay;
		setHours( hoursString);
	}
	
	public void setHours( double hours) {
		this.hours = hours;
	}
	
	public void setHours( String hoursString) {
		if (hoursString == null)
			hours = 0;
		else {
			int sep = hoursString.indexOf( ":");
			double minutes;
			if (sep != -1) {
				hours = new Value( hoursString.substring( 0, sep)).doubleValue();
				minutes = (new Value( hoursString.substring( sep + 1)).doubleValue())/60d;
				// The sign of the first character decides the direction of the minutes, so "-1:30"
				// gives -1 - 0.5 = -1.5 hours rather than -0.5.
				if (hoursString.charAt( 0) == '-')
					hours -= minutes;
				else
					hours += minutes;
			}
			else
				hours = new Value( hoursString).doubleValue();
		}
	}
	
	public double getHours() {
		return hours;
	}
	
	public void setDays( double days) {
		hours = days*hoursPerDay;
	}
	
	public void setDays( String daysString) {
		if (daysString == null)
			setDays( 0d);
		else
			setDays( (new Value( daysString)).doubleValue());
	}
	
	public double getDays() {
		return Value.round( hours/hoursPerDay, precision);
	}
	
	public String hoursString() {
		// The cast truncates toward zero, e.g. -0.5 hours gives wholeHours 0 and minutes 30, and
		// the sign check below then produces "-0:30".
		int wholeHours = (int)hours;
		int minutes = Math.abs( (int)(Value.round( 60*(hours-wholeHours), 0)));
		
		// Negative durations below one hour have no sign in wholeHours
		String sign = "";
		if (wholeHours >= 0 && hours < 0)
			sign = "-";
		
		if (minutes < 10)
			return sign + wholeHours + ":0" + minutes;
		// Rounding can reach 60 minutes, e.g. 2.999 hours gives round(59.94) = 60, so the hour is
		// carried one step away from zero and "3:00" is printed.
		if (minutes == 60)
			return "" + (hours < 0 ? wholeHours-1 : wholeHours+1) + ":00";
			
		return sign + wholeHours + ":" + minutes;
	}
	
	public String daysString() {
		return daysString( null);
	}
	
	public String daysString( NumberFormat userNumberFormat) {
		Value days = new Value( getDays());
		days.round( precision);
		if (userNumberFormat != null)
			return userNumberFormat.format( days.doubleValue());
		return days.stringValue();
	}
	
	/**
	 * HOURS prints "h:mm h", HOURS_AND_DAYS prints days plus h:mm, and DAYS prints days only.
	 */
	public LocalizedString format( byte format, NumberFormat userNumberFormat) {
		if (format == DURATION_FORMAT_HOURS)
			return new LocalizedString( "System", "$0 h", hoursString());
		if (format == DURATION_FORMAT_HOURS_AND_DAYS)
			return new LocalizedString( "System", "$0 Pd, $1 h", daysString( userNumberFormat), hoursString());
		if (format == DURATION_FORMAT_DAYS)
			return new LocalizedString( "System", "$0 Pd ", daysString( userNumberFormat));
		return new LocalizedString( "System", "$0 h ", 
				StringUtils.printPrecision( 
					Value.round( hours, 2), 2, null, userNumberFormat));
	}
	
	public void setPrecision( int precision) {
		this.precision = precision;
	}
	
	public int getPrecision() {
		return precision;
	}
	
	public String toString() {
		return hours+"h ("+hoursPerDay+"h/d -> "+getDays()+"d)"; 
	}
}
