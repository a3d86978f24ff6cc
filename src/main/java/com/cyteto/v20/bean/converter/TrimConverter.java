package com.cyteto.v20.bean.converter;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * Trims strings and parses numbers and booleans from their trimmed text.
 */
public class TrimConverter implements Converter {

	/**
	 * Pattern with "." as decimal and "," as grouping, fixed regardless of the default locale;
	 * e.g. "1,234.5" parses to 1234.5.
	 */
	DecimalFormat numberFormat
		= new DecimalFormat( "###,##0.######", getSymbols() );

	@Override
	public Object convert( Class type, Object value ) {

		// Handle nulls
		if ( J.isNull( value ) ) {
			return null;
		}

		Class<?> sourceType = value.getClass();
		// Any value becomes its trimmed string form.
		if ( type == String.class ) {
			// Trim the value
			if ( sourceType.isAssignableFrom( String.class ) ) {
				// Simple String to String
				return ((String)value).trim();
			} else {
				// Stringify the value and then trim
				return ("" + value).trim();
			}
		} else if ( type == Double.class ) {
			if ( value instanceof Number ) {
				return ((Number)value).doubleValue();
			} else {
				try {
					return parseNumber( value ).doubleValue();
				} catch ( ParseException ex ) {
					throw new ConversionException( ex );
				}
			}
		} else if ( type == Float.class ) {
			if ( value instanceof Number ) {
				return ((Number)value).floatValue();
			} else {
				try {
					return parseNumber( value ).floatValue();
				} catch ( ParseException ex ) {
					throw new ConversionException( ex );
				}
			}
		} else if ( type == Integer.class ) {
			if ( value instanceof Number ) {
				// Truncates towards zero; e.g. 2.9 becomes 2, and values outside the int range
				// wrap.
				return ((Number)value).intValue();
			} else {
				try {
					// parse stops at the first character it cannot read, so "12abc" gives 12; text
					// with no leading number throws.
					return parseNumber( value ).intValue();
				} catch ( ParseException ex ) {
					throw new ConversionException( ex );
				}
			}
		} else if ( type == Long.class ) {
			if ( value instanceof Number ) {
				return ((Number)value).longValue();
			} else {
				try {
					return parseNumber( value ).longValue();
				} catch ( ParseException ex ) {
					throw new ConversionException( ex );
				}
			}
		} else if ( type == Boolean.class ) {
			if ( value instanceof Boolean ) {
				return ((Boolean)value).booleanValue();
			} else {
				// Non-boolean values are read through Value, so its rules decide which strings
				// count as true.
				return new Value( ("" + value).trim() ).booleanValue();
			}
		}

		// Not supported
		throw new ConversionException( "Cannot convert value " + value + " from " + sourceType + " into " + type );
	}

	/**
	 * @return The decimal symbols allowed for numbers.
	 */
	private DecimalFormatSymbols getSymbols() {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator( '.' );
		symbols.setGroupingSeparator( ',' );
		return symbols;
	}

	/**
	 * Parses a number
	 * @param value The value to parse; its string form is trimmed first
	 * @return The parsed number
	 * @throws ParseException If the value could not be parsed
	 */
	private Number parseNumber( Object value )
		throws
			ParseException {
		// DecimalFormat is not thread safe. So succeding threads must wait
		// for the current parsing to be performed before they can start.
		synchronized ( numberFormat ) {
			// Also handles non-string values through their string form.
			return numberFormat.parse( ("" + value).trim() );
		}
	}

}
