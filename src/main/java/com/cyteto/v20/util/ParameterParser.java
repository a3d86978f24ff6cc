/*
 * Splits a trimmed string into tokens one at a time, breaking on runs of spaces, tabs and line
 * breaks. A token that starts with a double or single quote runs to the next matching quote, with
 * the quotes removed. next() leaves index on the last character it consumed, including trailing
 * whitespace, and hasNext() compares that against the input length.
 */
package com.cyteto.v20.util;

import java.util.Iterator;

public class ParameterParser implements Iterator<String> {

	private static final String quotes      = "\"'";
	private static final String whitespaces = " \t\r\n";
	
	private String    input;
	private int       index;
	private Character currentQuote;

	public ParameterParser( String input ) {
		this.input = input.trim();
		index = -1;
	}
	
	
	@Override
	public boolean hasNext() {
		return index < input.length() - 1;
	}

	
	@Override
	public String next() {
		currentQuote = null;
		index ++;
		StringBuffer parameter = new StringBuffer();
		char quote = ' ';
		
		// Calling next() after hasNext() is false reads past the end and throws
		// StringIndexOutOfBoundsException, and an empty input has no tokens.
		char first = input.charAt( index );
		if (quotes.indexOf( first ) != -1) {
			quote = first;
			currentQuote = quote;
			index ++;
		}
		
		while (index < input.length()) {
			char c = input.charAt( index );

			if ( quote != ' ' && c == quote ) {
				while (index + 1 < input.length() && whitespaces.indexOf( input.charAt( index + 1 ) ) != -1 ) {
					index ++;
				}
				return parameter.toString();
			}

			if ( quote == ' ' && whitespaces.indexOf( c ) != -1 ) {
				while (index + 1 < input.length() && whitespaces.indexOf( input.charAt( index + 1 ) ) != -1 ) {
					index ++;
				}
				return parameter.toString();
			}
			
			parameter.append( c );
			index ++;
		}
		return parameter.toString();
	}

	public Character getQuote() {
		return currentQuote;
	}
	
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
