/*
 * Displays and parses durations held as hours. CLASSIC style prints duration text; other styles
 * print the number rounded to two decimals through the optional user NumberFormat. Parsing first
 * turns locale-formatted numbers into plain number text with that format, then passes the text to
 * Duration with 24 and stores the resulting hours.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.Duration;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.StringUtils;

import java.text.NumberFormat;
import java.text.ParseException;

public class DurationFormat implements ValueFormat {

	
	private DurationDisplayStyle durationDisplayStyle;

	/**
	 * Null when built with the first two constructors, in which case parse skips the locale number
	 * step.
	 */
	private NumberFormat userNumberFormat;
	
	
	public DurationFormat() {
		this( DurationDisplayStyle.CLASSIC );
	}

	
	public DurationFormat( DurationDisplayStyle durationDisplayStyle ) {
		this.durationDisplayStyle = durationDisplayStyle;
	}
	
	
	public DurationFormat( DurationDisplayStyle durationDisplayStyle, NumberFormat userNumberFormat ) {
		this.durationDisplayStyle = durationDisplayStyle;
		this.userNumberFormat = userNumberFormat;
	}


	public boolean hasUserNumberFormat() {
		return this.userNumberFormat != null;
	}


	@Override
	public String format( Translator translator, Value value ) {

		if ( value.isNull() ) {
			return "";
		}

		// A string that differs from its own double conversion is shown as it is, so non-numeric
		// text survives display instead of being formatted.
		if ( value.getType() == Value.STRING ) {
			Value doubleValue = new Value( value.doubleValue() );
			boolean errorOccurred = !value.equals( doubleValue );
			if ( errorOccurred ) {
				return value.toString();
			}
		}
		
		if ( durationDisplayStyle == DurationDisplayStyle.CLASSIC ) {
			return StringUtils.formatDuration( value.doubleValue(), 2, durationDisplayStyle );
		} else {
			return StringUtils.printPrecision( 
					Value.round( value.doubleValue(), 2 ), 
					2, 
					null, 
					userNumberFormat );
		}

	}


	@Override
	public Value parse( Translator translator, String userInput, int gridRow ) {

		if ( userNumberFormat != null ) {

			// Text containing ':' skips the number format and goes straight to Duration; a
			// ParseException is ignored and the original text is kept.
			if ( J.notEmpty( userInput ) && userInput.indexOf( ':' ) == -1 ) {
				try {
					Number javaNumber = userNumberFormat.parse( userInput );
					userInput = new Value( javaNumber.doubleValue() ).stringValue();
				} catch ( ParseException e ) {
				}
			}

		}

		return new Value( new Duration( 24, userInput ).getHours() );

	}


	@Override
	public boolean showDocumentTypes() {
		return false;
	}


	
}
