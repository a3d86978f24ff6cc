/*
 * Converts between java.util.Date and text in two fixed layouts: ISO-like JSON patterns and
 * dotted, day-first BSM patterns. Each format method builds a Joda local date, date-time or time
 * from the Date in the default zone and prints it. Each parse method reads the text into the
 * matching local type and turns it back into a Date.
 */
package com.cyteto.v20.util.time;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Joda {


	/**
	 * Epoch instant that supplies the date and zone when a parsed bare time of day becomes a Date,
	 * so parseJsonTime and parseBsmTime always land on the epoch's calendar day.
	 */
	private final static ReadableInstant NULL_TIME = new DateTime( 0L );
	
	/**
	 * These patterns carry no zone or offset, so the text holds local wall time only.
	 */
	public static DateTimeFormatter JSON_DATE_TIME
		= DateTimeFormat.forPattern( "yyyy-MM-dd'T'HH:mm:ss" );
	
	public static DateTimeFormatter JSON_DATE
		= DateTimeFormat.forPattern( "yyyy-MM-dd" );
	
	public static DateTimeFormatter JSON_TIME
		= DateTimeFormat.forPattern( "HH:mm:ss" );

	/**
	 * Day first, with dots between the parts and a four-digit year.
	 */
	public static DateTimeFormatter BSM_DATE_TIME
		= DateTimeFormat.forPattern( "dd.MM.yyyy HH:mm:ss" );
	
	public static DateTimeFormatter BSM_DATE
		= DateTimeFormat.forPattern( "dd.MM.yyyy" );
	
	public static DateTimeFormatter BSM_TIME
		= DateTimeFormat.forPattern( "HH:mm:ss" );
	
	
	public static String formatJsonDate( Date date ) {
		return new LocalDate( date ).toString( JSON_DATE );
	}
	
	
	public static String formatJsonDateTime( Date date ) {
		return new LocalDateTime( date ).toString( JSON_DATE_TIME );
	}
	

	public static String formatJsonTime( Date date ) {
		return new LocalTime( date ).toString( JSON_TIME );
	}
	

	/**
	 * Parsed as a local date, so the resulting Date is that day's midnight in the default zone.
	 */
	public static Date parseJsonDate( String text ) {
		return JSON_DATE.parseLocalDate( text ).toDate();
	}
	
	
	public static Date parseJsonDateTime( String text ) {
		return JSON_DATE_TIME.parseLocalDateTime( text ).toDate();
	}
	

	public static Date parseJsonTime( String text ) {
		return JSON_TIME.parseLocalTime( text ).toDateTime( NULL_TIME ).toDate();
	}
	

	public static String formatBsmDate( Date date ) {
		return new LocalDate( date ).toString( BSM_DATE );
	}
	
	
	public static String formatBsmDateTime( Date date ) {
		return new LocalDateTime( date ).toString( BSM_DATE_TIME );
	}
	

	public static String formatBsmTime( Date date ) {
		return new LocalTime( date ).toString( BSM_TIME );
	}
	

	public static Date parseBsmDate( String text ) {
		return BSM_DATE.parseLocalDate( text ).toDate();
	}
	
	
	public static Date parseBsmDateTime( String text ) {
		return BSM_DATE_TIME.parseLocalDateTime( text ).toDate();
	}
	

	public static Date parseBsmTime( String text ) {
		return BSM_TIME.parseLocalTime( text ).toDateTime( NULL_TIME ).toDate();
	}
	
	
}
