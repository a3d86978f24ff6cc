/*
 * Base class for one field of a fixed-width or marker-delimited text record. It finds the field's
 * text in an input line, turns that text into a Value and back, and applies padding, length limits
 * and markers. Chaining setters such as fix, max, start, end, onNull and fill configure it, each
 * returning this. A parser first calls find to locate the column's start, then findEnd for its
 * last index (inclusive), then parse on that substring. Subclasses only supply parseImpl and
 * formatImpl, and cut limits every search to maxLength plus the marker lengths.
 */
package com.cyteto.v20.datastore.text.fixed;

import com.cyteto.v20.datastore.text.ColumnDefinitions;
import com.cyteto.v20.datastore.text.TextFormatException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractColumn implements Column, ColumnDefinitions {

	protected String field;
	protected byte defaultType;
	protected Pattern pattern;
	protected String filler = " ";
	protected String nullFormat;
	protected boolean optional = false;
	protected String startMarker;
	protected String endMarker;
	protected String fixedValue;
	/**
	 * -1 means unlimited; otherwise it limits both the search window in cut and the formatted
	 * length.
	 */
	protected int maxLength = -1;
	protected boolean rightAlign = false;
	/**
	 * -1 turns padding off; fix sets it together with maxLength.
	 */
	protected int fixedLength = -1;
	/**
	 * Returned by getDefaultValue ahead of fixedValue and the typed null value.
	 */
	private Value defaultValue;
	
	
	
	public AbstractColumn (String field, byte defaultType, 
	                       String pattern) {
		this.field = field;
		this.defaultType = defaultType;
		// Compiled once here, so an invalid expression throws PatternSyntaxException from the
		// constructor.
		this.pattern = Pattern.compile (pattern);
	}
	
	
	
	public String getField() {
		return field;
	}
	
	
	
	public boolean getOptional() {
		return optional;
	}
	
	
	
	public AbstractColumn opt() {
		optional = true;
		return this;
	}
	
	
	
	public AbstractColumn end (String endMarker) {
		this.endMarker = endMarker;
		return this;
	}
	
	

	/**
	 * Returns the absolute index of the column's last character, inclusive, or -1 when the pattern
	 * finds nothing, leaving the caller to find the end another way. Example with end marker ";"
	 * and parsePosition 5: the cut input "ab;cd" gives end 2, so the result is 5 + 2 + 1 - 1 = 7,
	 * the absolute index of the marker itself.
	 */
	public int findEnd (String input, int parsePosition)
					throws TextFormatException {
		// A fixed value is taken to fill its own length, without looking at the input.
		if (fixedValue != null) return parsePosition + fixedValue.length() - 1;
		input = cut (input, parsePosition);
		if (endMarker != null) {
			int end = input.indexOf (endMarker);
			if (end == -1) {
				throw new TextFormatException (new LocalizedString ("System", "End marker $0 missing in $1", endMarker, input));
			}
			else {
				return parsePosition + end + endMarker.length() - 1;
			}
		}
		else {
			int offset = 0;
			if (startMarker != null) {
				input = StringUtils.after (input, startMarker);
				// offset adds back the marker length, because the match positions below are
				// counted from the text after the marker.
				offset += startMarker.length();
			}
			if (nullFormat != null && input.startsWith (nullFormat)) {
				return offset + parsePosition + nullFormat.length() - 1;
			}
			Matcher matcher = pattern.matcher (input);
			// find() may match further into the window than its start; the end of that match is
			// returned all the same.
			if (matcher.find()) {
				return offset + parsePosition + matcher.end() - 1;
			}
			else {
				return -1;
			}
		}
	}



	public AbstractColumn start (String startMarker) {
		this.startMarker = startMarker;
		return this;
	}

	
	
	/**
	 * Returns the absolute start index. FixedFormatRecord accepts only a result equal to
	 * parsePosition. When the fixed value or start marker is absent, indexOf gives -1 and the
	 * result is parsePosition - 1; the pattern branch returns -1. Both count as not found.
	 */
	public int find (String input, int parsePosition) {
		input = cut (input, parsePosition);
		if (fixedValue != null) {
			return parsePosition + input.indexOf (fixedValue);
		}
		else
		if (startMarker != null) {
			return parsePosition + input.indexOf (startMarker);
		}
		else {
			// If the null marker occurs anywhere in the window, its position wins over any pattern
			// match.
			if (nullFormat != null) {
				int nullFound = input.indexOf (nullFormat);
				if (nullFound != -1) {
					return parsePosition + nullFound;
				}
			}
			Matcher matcher = pattern.matcher (input);
			if (matcher.find()) {
				return parsePosition + matcher.start();
			}
			else {
				return -1;
			}
		}
	}
	
	
	
	/**
	 * Takes the input from parsePosition on and, when maxLength is set, keeps maxLength plus both
	 * marker lengths. Example: maxLength 5 with markers "[" and "]" leaves a 7-character window.
	 */
	private String cut (String input, int parsePosition) {
		input = input.substring (parsePosition);
		int cut = maxLength;
		if (cut != -1 && startMarker != null) {
			cut += startMarker.length();
		}
		if (cut != -1 && endMarker != null) {
			cut += endMarker.length();
		}
		if (cut != -1 && input.length() > cut) {
			input = input.substring (0, cut);
		}
		return input;
	}
	
	

	public Value parse (String text)
					throws TextFormatException {
		if (fixedValue != null) return new Value (fixedValue);
		if (startMarker != null) {
			text = StringUtils.after (text, startMarker);
		}
		if (endMarker != null) {
			text = StringUtils.before (text, endMarker);
		}
		// The null marker must equal the whole text once the markers are stripped, and it yields a
		// null Value of the column type.
		if (nullFormat != null && text.equals (nullFormat)) {
			return new Value (defaultType);
		}
		else {
			return parseImpl (text);
		}
	}
	

	
	protected abstract Value parseImpl (String text)
					throws TextFormatException;
	
	
	
	public String format (Value value)
				throws TextFormatException {
		if (fixedValue != null) return fixedValue;
		StringBuffer result = new StringBuffer();
		// Without a nullFormat, a null or null-typed value is still passed to formatImpl.
		if (value == null || value.isNull()) {
			if (nullFormat != null) {
				result.append (nullFormat);
			}
			else {
				result.append (formatImpl (value));
			}
		}
		else {
			result.append (formatImpl (value));
		}
		String format = result.toString();
		// Each padding step adds the whole filler string, so a filler longer than one character
		// can overshoot. cutToFit then brings the text to fixedLength, given CUT_BEGIN for
		// right-aligned columns. Example: right-aligned, fixedLength 5, filler "0": "42" becomes
		// "00042".
		if (filler != null && fixedLength != -1) {
			while (format.length() < fixedLength) {
				if (rightAlign) {
					format = filler + format;
				}
				else {
					format = format + filler;
				}
			}
			format = StringUtils.cutToFit (format, fixedLength, 
				rightAlign ? StringUtils.CUT_BEGIN : StringUtils.CUT_END,
				"");
		}
		if (maxLength != -1) {
			format = StringUtils.cutToFit (format, maxLength, 
				rightAlign ? StringUtils.CUT_BEGIN : StringUtils.CUT_END,
				"");
		}
		// Markers are added after the length limits, so they do not count toward maxLength, in
		// line with the wider window in cut.
		if (startMarker != null) {
			format = startMarker + format;
		}
		if (endMarker != null) {
			format = format + endMarker;
		}
		return format;
	}
	
	
	
	protected abstract String formatImpl (Value value)
					throws TextFormatException;
	
	
	
	/**
	 * Makes the column a fix length column by setting {@link #fixedLength} and `maxLength`.
	 */
	public AbstractColumn fix (int fixedLength) {
		this.fixedLength = fixedLength;
		this.maxLength = fixedLength;
		return this;
	}
	
	
	
	public AbstractColumn max (int maxLength) {
		this.maxLength = maxLength;
		return this;
	}
	
	
	
	public AbstractColumn right() {
		rightAlign = true;
		return this;
	}
	
	
	
	public AbstractColumn left() {
		rightAlign = false;
		return this;
	}
	
	
	
	/**
	 * An empty filler is refused because the padding loop in format could never lengthen the text;
	 * null falls back to a space.
	 */
	public AbstractColumn fill (String filler) {
		if (filler == null) filler = " ";
		else
		if (filler.length() == 0) {
			throw new RuntimeException ("Null length filler");
		}
		this.filler = filler;
		return this;
	}
	
	
	
	public AbstractColumn onNull (String nullFormat) {
		this.nullFormat = nullFormat;
		return this;
	}
	
	
	
	public AbstractColumn type (byte defaultType) {
		this.defaultType = defaultType;
		return this;
	}
	
	
	
	public AbstractColumn pattern (String pattern) {
		this.pattern = Pattern.compile (pattern);
		return this;
	}
	
	
	
	/**
	 * Drops the package prefix and, through StringUtils.before, the "Column" part of the class
	 * name, giving the label shown in FixedFormatRecord's error messages.
	 */
	public String toString() {
		String className = getClass().getName();
		className = className.substring (className.lastIndexOf ('.') + 1);
		if (className.endsWith ("Column")) {
			className = StringUtils.before (className, "Column");
		}
		return "\"" + field + "\" " + className + " " + (optional ? "opt " : "") + 
			Value.typeName (defaultType) 	+ " (" + maxLength + ") " + 
				startMarker + "/" + filler + "/" + endMarker;
	}


	
	/**
	 * Defines a default value for the column.
	 */
	public AbstractColumn def (double defaultValue) {
		this.defaultValue = new Value (defaultValue);
		return this;
	}
	

	
	/**
	 * Defines a default value for the column.
	 */
	public AbstractColumn def (String defaultValue) {
		this.defaultValue = new Value (defaultValue);
		return this;
	}


	
	/**
	 * Defines a default value for the column.
	 */
	public AbstractColumn def (Value defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}


	
	/**
	 * @see com.cyteto.v20.datastore.text.fixed.Column#getDefaultValue()
	 */
	public Value getDefaultValue() {
		// Order of precedence: a value set with def, then the fixed value, then a null Value of
		// the column type.
		if (defaultValue != null) {
			return defaultValue;
		} else {
			if (fixedValue != null) {
				return new Value (fixedValue);
			} else {
				return new Value (defaultType);
			}
		}
	}

}
