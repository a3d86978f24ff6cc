package com.cyteto.v20.util.text;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * A DecimalFormat that multiplies numbers by a factor before formatting and divides parsed numbers
 * by it, e.g. a factor of 100.0 writes an amount in cents.
 */
public class ExtendedDecimalFormat extends DecimalFormat {

	private static final long serialVersionUID = 1L;

	private final double factor;


	public ExtendedDecimalFormat( String pattern, double factor ) {
		super( pattern );
		this.factor = factor;
	}


	@Override
	public StringBuffer format( double number, StringBuffer result, FieldPosition position ) {
		return super.format( number * factor, result, position );
	}


	@Override
	public StringBuffer format( long number, StringBuffer result, FieldPosition position ) {
		return super.format( number * factor, result, position );
	}


	@Override
	public Number parse( String text, ParsePosition position ) {
		Number number = super.parse( text, position );
		return number == null ? null : number.doubleValue() / factor;
	}

}
