/*
 * Splits a value's text at any of the separator characters. Each token is wrapped as a string
 * Value and passed through the token filter, and the filtered results are collected into a list
 * Value.
 */
package com.cyteto.v20.importing.filter;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.importing.Filter;

import java.util.StringTokenizer;

/**
 * Tokenizes string values, filters tokens and composes result from filtered tokens.
 *
 */
public class TokenizingFilter implements Filter {

	private Filter tokenFilter;
	private String separatorChars;

	public TokenizingFilter( Filter tokenFilter, String separatorChars ) {
		this.tokenFilter = tokenFilter;
		this.separatorChars = separatorChars;
	}

	@Override
	public Value filter( Value source ) {

		ValueList result = new ValueList();

		// A null source or null string yields an empty list Value, not null.
		if ( source != null && source.stringValue() != null ) {

			// Each character in separatorChars counts as a separator, and empty tokens are
			// skipped. Example: "a,,b" with "," gives the tokens "a" and "b".
			StringTokenizer tokenizer = new StringTokenizer( source.stringValue(), separatorChars );

			while ( tokenizer.hasMoreTokens() ) {

				result.add( tokenFilter.filter( new Value( tokenizer.nextToken() ) ) );

			}

		}

		return new Value( result );

	}

}
