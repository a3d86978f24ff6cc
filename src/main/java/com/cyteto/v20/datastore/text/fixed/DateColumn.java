package com.cyteto.v20.datastore.text.fixed;

import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateColumn extends AbstractColumn {

	private DateFormat dateFormat;
	
	
	
	public DateColumn (String field, String pattern, String dateFormat) {
		super (field, Value.DATETIME, pattern);
		this.dateFormat = new SimpleDateFormat (dateFormat);
	}
	
	
	
	public DateColumn (String field, String pattern, DateFormat dateFormat) {
		super (field, Value.DATETIME, pattern);
		this.dateFormat = dateFormat;
	}
	
	
	
	protected Value parseImpl (String text)
					throws TextFormatException {
		// The literal "2902" is taken as February 29th of the current year instead of going
		// through the date format.
		try {
			if (text.equals ("2902")) {
				// February 29th of the current year
				DateTime date = new DateTime();
				// Calendar field 2 is the month, zero based, so 1 means February; field 5 is the
				// day of month. The day is set to 1 first, so that setting the month on a 30th or
				// 31st does not overflow into March.
				date.set (5, 1);
				date.set (2, 1);
				date.set (5, 29);
				return new Value (date);
			}
			return new Value (new DateTime (dateFormat.parse (text)));
		}
		catch (ParseException ex) {
			throw new TextFormatException (ex, 
				new LocalizedString ("System", "Error in date format $0", text));
		}
	}	
		

	
	protected String formatImpl (Value value) {
		return dateFormat.format (value.dateValue().getTime());
	}
}
