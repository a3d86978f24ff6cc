/*
 * Column for numeric fields, parsed and formatted through a java.text NumberFormat and
 * right-aligned by default.
 */
package com.cyteto.v20.datastore.text.fixed;

import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class NumberColumn extends AbstractColumn {

	private NumberFormat numberFormat;
	
	
	
	public NumberColumn (String field, String pattern) {
		// The search pattern allows surrounding whitespace, a sign, digits, commas and dots,
		// whatever the format pattern is.
		super (field, Value.FLOAT, "\\s*[-+]?[\\d,.]+\\s*");
		numberFormat = new DecimalFormat (pattern);
		rightAlign = true;
	}
	
	
	
	public NumberColumn (String field, NumberFormat numberFormat) {
		super (field, Value.FLOAT, "\\s*[-+]?[\\d,.]+\\s*");
		this.numberFormat = numberFormat;
		rightAlign = true;
	}
	
	
	
	protected Value parseImpl (String text)
					throws TextFormatException {
		try {
			// The double is given defaultType, so type() can change the Value type.
			// NumberFormat.parse may stop before the end of the text without an error.
			return new Value (numberFormat.parse (text.trim()).doubleValue(), defaultType);
		}
		catch (ParseException ex) {
			throw new TextFormatException (ex, 
				new LocalizedString ("System", "Error in number format $0", text));
		}
	}	
	

	
	protected String formatImpl (Value value)  
					throws TextFormatException {
		String result = numberFormat.format (value.doubleValue());
		// An overlong number fails here, where AbstractColumn.format would otherwise cut it and
		// lose digits.
		if (maxLength != -1 && result.length() > maxLength) {
			throw new TextFormatException (new LocalizedString ("System", "Number $0 too large for number field '$1'", 
				"" + value, field));
		}
		return result;
	}
}
