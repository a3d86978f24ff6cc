/*
 * Defines the three flag states, each pairing one stored character with an action caption, and
 * resolves a flag either from its caption or from the first character of a stored string.
 */
package com.cyteto.v20.document.flag;

import com.cyteto.v20.J;

public enum FlagType {


	ARCHIVE( 'A', "MarkAsArchived" ),
	REMOVE( 'R', "MarkAsRemoved"),
	NOFLAG( ' ', "Remove flag" );

	
	private char c;
	private String actionCaption;
	
	
	FlagType( char c, String actionCaption ) {
		this.c = c;
		this.actionCaption = actionCaption;
	}

	
	@Override
	public String toString() {
		return name() + "(" + c + ")";
	}
	
	
	public char getChar() {
		return c;
	}

	
	public String getActionCaption() {
		return actionCaption;
	}
	
	
	/**
	 * Scans every constant and compares captions with J.equal; gives null when no flag carries the
	 * caption.
	 */
	public static FlagType findByActionCaption( String actionCaption ) {
		for ( FlagType flag : values() ) {
			if ( J.equal( flag.actionCaption, actionCaption ) ) {
				return flag;
			}
		}
		return null;
	}
	

	/**
	 * When J.isNull accepts the string the result is NOFLAG; otherwise only the first character
	 * counts, so "AX" resolves to ARCHIVE, and a character no flag uses gives null.
	 */
	public static FlagType forChar( String characterString ) {
		if ( J.isNull( characterString ) ) {
			return NOFLAG;
		}
		char c = characterString.charAt( 0 );
		for ( FlagType flag : values() ) {
			if ( flag.c == c ) {
				return flag;
			}
		}
		return null;
	}
	
	
}
