/*
 * Column for boolean fields that recognises true and false text by exact format strings or by
 * regular expressions, and writes one of two given strings back.
 */
package com.cyteto.v20.datastore.text.fixed;

import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

import java.util.regex.Pattern;

public class BooleanColumn extends AbstractColumn {

	private Pattern truePattern;
	private Pattern falsePattern;
	private String trueFormat;
	private String falseFormat;
	/**
	 * Kept apart from the base class default; it is used only as the fallback in parseImpl.
	 */
	private Boolean defaultValue;
	
	
	
	public BooleanColumn (String field, String truePattern, 
	                       String falsePattern, String trueFormat, 
	                       String falseFormat, Boolean defaultValue) {
		// The alternation of both patterns only locates the field; parseImpl decides between true
		// and false.
		super (field, Value.BOOLEAN, truePattern + "|" + falsePattern);
		this.truePattern = Pattern.compile (truePattern);
		this.falsePattern = Pattern.compile (falsePattern);
		this.trueFormat = trueFormat;
		this.falseFormat = falseFormat;
		this.defaultValue = defaultValue;
	}
	
	
	
	/**
	 * The text is trimmed, then the exact formats are tried before the patterns, which must match
	 * the whole text. If nothing matches, the constructor's default is returned; without one,
	 * parsing fails.
	 */
	protected Value parseImpl (String text)
					throws TextFormatException {
		Value result = null;
		if (text != null) {
			text = text.trim();
			if (trueFormat != null && text.equals (trueFormat)) {
				result = new Value (true);
			}
			else
			if (falseFormat != null && text.equals (falseFormat)) {
				result = new Value (false);
			}
			else
			if (truePattern.matcher (text).matches()) {
				result = new Value (true);
			}
			else
			if (falsePattern.matcher (text).matches()) {
				result = new Value (false);
			}
		}
		if (result == null) {
			if (defaultValue != null) return new Value (defaultValue.booleanValue());
			else throw new TextFormatException (new LocalizedString ("System", "Cannot determine boolean value if input '" + text + "'"));
		}
		else return result;
	}	
		

	
	protected String formatImpl (Value value) {
		return value.booleanValue() ? trueFormat : falseFormat;
	}
}
