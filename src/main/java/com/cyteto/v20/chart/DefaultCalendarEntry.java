/*
 * Holds one calendar item: time span, caption, colour, document link and icon. The comparison key,
 * time caption and display range are computed on first use and cached. Equality and hashing use
 * only the null flag, column, start, end and caption, so colour, link and icon do not affect
 * equality. NULL_ENTRY is the one instance with isNull set and all other fields null.
 */
package com.cyteto.v20.chart;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.chart.calendar.CalendarEntry;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.time.Time;

import java.awt.Color;

public class DefaultCalendarEntry implements CalendarEntry {
	public static final CalendarEntry NULL_ENTRY = new DefaultCalendarEntry();
	
	private DateTime start, end;
	
	private String caption;
	
	private Color color;
	
	private DocumentLink documentLink;
	
	private String icon;
	
	private SimpleCompoundKey key;
	
	private String column;
	
	private String timeCaption;
	
	private Range<Time> displayRange;
	
	private boolean isNull;
	
	public DefaultCalendarEntry(
			String column, DateTime start, DateTime end, String caption,
			Color color, DocumentLink documentLink, String icon )
	{
		this.column = column;
		// Start and end are copied. If start is after end, end is moved to start and a fatal
		// message is logged, so an entry never has negative length.
		this.start = new DateTime( start );
		this.end = new DateTime( end );
		if ( this.start.compare( this.end ) > 0 ) {
			this.end = new DateTime( this.start );
			BsmLogger.logger.fatal(
					"Start '" + start + "' after End '" + end + "' for " + caption +
					" (" + Server.getServer().getCaption( documentLink ) + ")");
		}
		this.caption = caption;
		this.color = color;
		this.documentLink = documentLink;
		this.icon = icon;
	}
	
	
	private DefaultCalendarEntry() {
		isNull = true;
	}
	
	
	public DateTime getStart() {
		return start;
	}
	
	
	public DateTime getEnd() {
		return end;
	}

	
	public Color getColor() {
		return color;
	}

	
	public DocumentLink getDocumentLink() {
		return documentLink;
	}
	
	
	public String getIcon() {
		return icon;
	}

	
	public String getCaption() {
		return caption;
	}


	/**
	 * Fields are set only in the constructors, so the key built on first call stays valid for
	 * equals and hashCode.
	 */
	public SimpleCompoundKey getKey() {
		
		if ( key == null ) {
			key = new SimpleCompoundKey(
					isNull,
					column, start, end, caption );
		}
		
		return key;
	}


	@Override
	public boolean mayOpen() {
		return documentLink != null;
	}


	@Override
	public void open( Application application ) {
		if ( documentLink != null ) {
			try {
				application.show(
						application.getDocument( documentLink ) );
			} catch ( Exception ex ) {
				application.show( ex );
			}
		}
	}


	@Override
	public String getTimeCaption() {
		// The time caption is empty for full-day entries and shows a single time when start equals
		// end; otherwise it shows "start-end". An end equal to Time.MAX_TIME is written as
		// "00:00".
		if ( timeCaption == null ) {
			timeCaption = "";
			
			if ( ! isFullDay() ) {
				if ( start != null && end != null && start.equals( end ) ) {
					timeCaption +=
						start.getManualDateTimeString( false, true, false );
				} else {
					if ( start != null ) {
						timeCaption += start.getManualDateTimeString( false, true, false );
					}
					
					if ( end != null ) {
						timeCaption += "-";
						if ( end.getTimeOnly().equals( Time.MAX_TIME ) ) {
							timeCaption += "00:00";
						} else {
							timeCaption += end.getManualDateTimeString( false, true, false );
						}
					}
				}
			}
		}
		
		return timeCaption;
	}


	@Override
	public boolean isFullDay() {
		// An entry is full-day when its rounded range starts at midnight and ends either at
		// midnight or at Time.MAX_TIME.
		Time start = getDisplayRange().getLowValue();
		if ( start.equals( Time.MIN_TIME ) ) {
			Time end = getDisplayRange().getHighValue();
			if ( end.equals( start )
					|| end.equals( Time.MAX_TIME ) )
			{
				return true;
			}
		}
		return false;
	}
	
	
	@Override
	public Range<Time> getDisplayRange() {
		// Rounds the start down and the end up to half hours. Minutes of exactly 0 or 30 are kept.
		// For example, 09:10-10:40 becomes 09:00-11:00. If rounding the end would reach hour 24,
		// the unrounded end time is kept.
		if ( displayRange == null ) {
			Time startTime = Time.MIN_TIME;
			Time endTime = Time.MAX_TIME;
				
			// round start down and end up to half hours
			startTime = start.getTimeOnly();
			
			int minutes = startTime.getMinutes();
			if ( minutes > 0 && minutes < 30 ) {
				minutes = 0;
			} else if ( minutes > 30 && minutes < 60 ) {
				minutes = 30;
			}
			
			startTime = new Time( startTime.getHours(), minutes );
			
			endTime = end.getTimeOnly();
			minutes = endTime.getMinutes();
			int hours = endTime.getHours();
			if ( minutes > 0 && minutes < 30 ) {
				minutes = 30;
			} else if ( minutes > 30 ) {
				minutes = 0;
				hours ++;
			}
			
			if ( hours < 24 ) {
				endTime = new Time( hours, minutes );
			}
			
			// The end is included only when the rounded start is at or after the end, for example
			// 10:00-10:00. This keeps zero-length entries from forming an empty range; all other
			// ranges exclude their end.
			boolean includeEndInRange = startTime.compareTo( endTime ) >= 0;
			
			displayRange = new SimpleRange(
					startTime, true, endTime, includeEndInRange );
		}
		
		return displayRange;
	}
	
	
	public boolean isNull() {
		return isNull;
	}


	@Override
	public boolean equals( Object other ) {
		// Any non-CalendarEntry compares unequal; entries are equal when their keys match.
		if ( other instanceof CalendarEntry ) {
			return equals( (CalendarEntry) other );
		} else {
			return false;
		}
	}


	@Override
	public boolean equals( CalendarEntry other ) {
		return getKey().equals( other.getKey() );
	}


	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

}
