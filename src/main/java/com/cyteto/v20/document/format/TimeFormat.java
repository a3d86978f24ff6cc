/*
 * Formats and parses time-of-day values, treating any text beginning with "24" as the end-of-day
 * time 24:00; seconds appear only when showSeconds is set.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.DateTime;

public class TimeFormat implements ValueFormat {

	
	private boolean showSeconds;
	
	
	public TimeFormat() {
		this( false );
	}

	
	public TimeFormat( boolean showSeconds ) {
		this.showSeconds = showSeconds;
	}
	
	
	@Override
	public String format( Translator translator, Value value ) {
		
		if ( J.isNull( value ) ) {
			return "";
		}

		// The string form is checked before timeValue, so a stored "24" prints as "24:00" or
		// "24:00:00"; any string starting with "24", such as "240", takes this path too.
		if ( value.stringValue().startsWith( "24" ) ) {
			if ( showSeconds ) {
				return "24:00:00";
			} else {
				return "24:00";
			}
		}
		
		return value.timeValue().getManualDateTimeString( false, true, showSeconds );
		
	}


	@Override
	public Value parse( Translator translator, String userInput, int gridRow ) {

		if ( ! J.isEmpty( userInput ) ) {

			// Stored as the plain string "24", not as a time value.
			if ( userInput.startsWith( "24" ) ) {
				return new Value( "24" );
			}
			
			try {
				return new Value( new DateTime( userInput, false ), Value.TIME );
			} catch ( Exception e ) {
			}

		}

		// Reached for empty input and whenever DateTime construction throws, giving an empty time
		// value.
		return new Value( Value.TIME );

	}


	@Override
	public boolean showDocumentTypes() {
		return false;
	}


}
