/*
 * Wraps a StringBuffer as a serializable value whose hash code comes from its string form and is
 * cached until setText replaces the buffer. Equality compares the string forms through
 * StringUtils.equal.
 */
package com.cyteto.v20.util;

import java.io.Serializable;

public class Text4000 implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private java.lang.StringBuffer text;
	/** for beeing able to compare */
	private java.lang.Integer hashCode;

	public Text4000( String text ) {
		this( new StringBuffer( text ) );
	}

	public Text4000( StringBuffer text ) {
		super();
		this.text = text;
	}

	public StringBuffer getText() {
		return text;
	}

	public void setText( StringBuffer text ) {
		this.text = text;
		// Clearing the cache makes the next hashCode call recompute it from the new buffer.
		this.hashCode = null;
	}

	public boolean equals( Object object ) {
		if ( object instanceof Text4000 ) {
			return StringUtils.equal( "" + text, "" + ( ( Text4000 ) object ).text, true, true, false );
		}
		return false;
	}

	public String toString() {
		return "" + text;
	}

	public int hashCode() {
		if ( hashCode == null ) {
			hashCode = ( "" + text ).hashCode();
		}
		return hashCode;
	}

}
