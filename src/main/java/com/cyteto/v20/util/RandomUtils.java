/*
 * Replaces each character of a string with a random letter, keeping its length and, on request,
 * whitespace and the case at each position.
 */
package com.cyteto.v20.util;

import org.apache.commons.lang.RandomStringUtils;

public class RandomUtils {

	static public String scramble( String input, boolean keepCase,
			boolean keepSpaces ) {

		if ( input == null )
			return null;

		String scrambled = RandomStringUtils.randomAlphabetic( input.length() );
		StringBuffer result = new StringBuffer();

		for ( int i = 0; i < input.length(); i++ ) {

			char c = input.charAt( i );

			if ( Character.isWhitespace( c ) && keepSpaces ) {

				result.append( c );

			} else {

				// scrambled has the same length as input, so index i is always valid; with
				// keepCase, 'Ab' becomes an upper-case then a lower-case random letter.
				char replace = scrambled.charAt( i );
				if ( keepCase ) {

					replace =
							Character.isUpperCase( c ) ? Character.toUpperCase( replace ) : Character
									.toLowerCase( replace );

				}

				result.append( replace );

			}

		}

		return result.toString();

	}

}
