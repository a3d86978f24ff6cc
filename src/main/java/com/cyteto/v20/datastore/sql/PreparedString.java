/*
 * Holds an SQL text with '?' placeholders and fills them with literal text instead of binding
 * parameters. The constructor counts every '?' character. replace stores a text for each 1-based
 * position up to that count, and prepare splices the stored texts in order. prepare fails when any
 * reached placeholder has no text.
 */
package com.cyteto.v20.datastore.sql;

import com.cyteto.v20.util.DataTokenizer;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps an SQL query with '?' placeholders. Used to prepare an SQL string.
 */
public class PreparedString {

	
	protected String unprepared;
	protected Map<Integer, String> replacements;
	private boolean isInsert;
	private int size;
	
	
	public PreparedString( String unprepared ) {
		this.unprepared = unprepared;
		// Insert detection ignores case and leading whitespace.
		isInsert = unprepared.trim().toLowerCase().startsWith( "insert" );
		size = 0;
		// Every '?' counts, including any inside quoted literals, and this count bounds replace.
		for ( int i = 0; i < unprepared.length(); i++ ) {
			if ( unprepared.charAt( i ) == '?' ) {
				size++;
			}
		}
	}
	
	
	public int size() {
		return size;
	}
	
	
	public String getUnprepared() {
		return unprepared;
	}


	/**
	 * Index starts at 1.
	 * @param index number 1-size
	 */
	public void replace( int index, String text ) {
		// Out-of-range positions, including 0, throw; a second call for the same position
		// overwrites the earlier text.
		if ( index >= 1 && index <= size ) {
			if ( replacements == null ) {
				replacements = new HashMap<Integer, String>();
			}
			replacements.put( index, text );
		}
		else {
			throw new ArrayIndexOutOfBoundsException(
					"Assertion failed: index " + index + " is not available in unprepared."
					+ " Unprepared=" + unprepared + " Replacement=" + text + " Size=" + size );
		}
	}
	
	
	public String prepare() {
		
		String prepared = "";
		
		DataTokenizer cutter = new DataTokenizer( unprepared, "?" );
		if ( cutter.hasMoreTokens() ) {
			// Text before the first '?' is copied unchanged; each further token is preceded by the
			// replacement for the next position.
			prepared = cutter.nextToken();
		}
		
		int i = 1;
		while ( cutter.hasMoreTokens() ) {
			if ( replacements == null ) {
				// A missing replacement surfaces as NullPointerException naming the placeholder's
				// position.
				throw new NullPointerException(
						"Assertion failed: No replacement was given for '?' number " + i + " in '" + unprepared + "'" );
			}
			String text = replacements.get( new Integer( i ) );
			if ( text == null ) {
				throw new NullPointerException(
						"Assertion failed: No replacement was given for '?' number " + i + " in '" + unprepared + "'" );
			}
			prepared += text;
			i++;
			prepared += cutter.nextToken();
		}
		
		// A trailing '?' is handled separately and takes the replacement for the position after
		// the last one used in the loop.
		if ( unprepared.endsWith( "?" ) ) {
			if ( replacements == null ) {
				throw new NullPointerException(
						"Assertion failed: No replacement was given for '?' number " + i + " in '" + unprepared + "'" );
			}
			String text = replacements.get( new Integer( i ) );
			if ( text == null ) {
				throw new NullPointerException(
						"Assertion failed: No replacement was given for '?' number " + i + " in '" + unprepared + "'" );
			}
			prepared += text;
		}
		
		return prepared;
		
	}

	
	public boolean isInsert() {
		return isInsert;
	}
	
	
}
