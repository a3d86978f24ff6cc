package com.cyteto.v20.util.text;

/**
 * Writes whole numbers from 1 to 3999 as roman numerals, e.g. 2024 as MMXXIV.
 */
public class RomanNumberFormat {

	private static final int[] VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
	private static final String[] NUMERALS = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };


	/**
	 * @throws IllegalArgumentException for a number outside 1 to 3999
	 */
	public String format( long number ) {
		if( number < 1 || number > 3999 )
			throw new IllegalArgumentException( "No roman numeral for " + number );
		StringBuilder result = new StringBuilder();
		for( int i = 0; i < VALUES.length; i++ ) {
			for( ; number >= VALUES[ i ]; number -= VALUES[ i ] )
				result.append( NUMERALS[ i ] );
		}
		return result.toString();
	}

}
