package com.cyteto.v20.util;

public class PureStringUtils {

	/**
	 * Returns all characters after the prefix. If the text does not begin
	 * with the prefix, the result will be null.
	 * 
	 * @param text
	 * @param prefix
	 */
	static public String after( String text, String prefix ) {

		// A null text or prefix throws here, unlike the separator methods below.
		if ( !text.startsWith( prefix ) )
			return null;

		return text.substring( prefix.length() );

	}

	/**
	 * Returns all characters before the suffix. If the text does not
	 * terminate with the suffix, the result will be null.
	 * 
	 * @param text
	 * @param suffix
	 */
	static public String before( String text, String suffix ) {

		if ( !text.endsWith( suffix ) )
			return null;

		return text.substring( 0, text.length() - suffix.length() );

	}

	/**
	 * Returns the left side of the string before the first occurence of the
	 * separator
	 * 
	 * @param text
	 * @param separator
	 */
	static public String beforeFirst( String text, char separator ) {

		return beforeFirst( text, "" + separator );

	}

	/**
	 * Returns the left side of the string before the first occurence of the
	 * separator
	 * 
	 * @param text
	 * @param separator
	 */
	static public String beforeFirst( String text, String separator ) {

		// A null text or separator returns text unchanged. A missing separator returns the whole
		// text.
		if ( text == null || separator == null )
			return text;

		int index = text.indexOf( separator );
		if ( index == -1 )
			return text;
		else
			return text.substring( 0, index );

	}

	/**
	 * Returns the left side of the string before the last occurence of the
	 * separator
	 * 
	 * @param text
	 * @param separator
	 */
	static public String beforeLast( String text, char separator ) {

		return beforeLast( text, "" + separator );

	}

	/**
	 * Returns the left side of the string before the last occurence of the
	 * separator
	 * 
	 * @param text
	 * @param separator
	 */
	static public String beforeLast( String text, String separator ) {

		if ( text == null || separator == null )
			return text;

		int index = text.lastIndexOf( separator );
		if ( index == -1 )
			return text;
		else
			return text.substring( 0, index );

	}

	/**
	 * Returns the right side of the string after the first occurence of the
	 * separator
	 * 
	 * @param text
	 * @param separator
	 */
	static public String afterFirst( String text, char separator ) {

		return afterFirst( text, "" + separator );

	}

	/**
	 * Returns the right side of the string after the first occurence of the
	 * separator
	 * 
	 * @param text
	 * @param separator
	 */
	static public String afterFirst( String text, String separator ) {

		// Unlike beforeFirst, a missing separator gives null here.
		if ( text == null || separator == null )
			return text;

		int index = text.indexOf( separator );
		if ( index == -1 )
			return null;
		else
			return text.substring( index + separator.length() );

	}

	/**
	 * Returns the right side of the string after the last occurence of the
	 * separator
	 * 
	 * @param text
	 * @param separator
	 */
	static public String afterLast( String text, char separator ) {

		return afterLast( text, "" + separator );

	}

	/**
	 * Returns the right side of the string after the last occurence of the
	 * separator
	 * 
	 * @param text
	 * @param separator
	 */
	static public String afterLast( String text, String separator ) {

		if ( text == null || separator == null )
			return text;

		int index = text.lastIndexOf( separator );
		if ( index == -1 )
			return null;
		else
			return text.substring( index + separator.length() );

	}

	/**
	 * Changes all occurences of <code>oldString</code> to
	 * <code>newString</code> in <code>text</code>.
	 */
	static public String change( String oldString, String newString,
			String text ) {

		if ( text == null )
			return null;

		// An empty oldString returns text unchanged, which keeps the loop from never advancing.
		if ( oldString.length() == 0 )
			return text;

		int lastIndex = 0;
		int currentIndex = text.indexOf( oldString, lastIndex );

		if ( currentIndex == -1 )
			return text;

		StringBuffer temp = new StringBuffer();

		while ( currentIndex != -1 ) {

			temp.append( text.substring( lastIndex, currentIndex ) );
			temp.append( newString );

			// Scanning resumes after the replaced match, so matches never overlap. For example,
			// replacing "aa" with "b" in "aaa" gives "ba".
			lastIndex = currentIndex + oldString.length();

			currentIndex = text.indexOf( oldString, lastIndex );

		}

		if ( lastIndex != text.length() ) {

			temp.append( text.substring( lastIndex, text.length() ) );

		}

		return temp.toString();

	}

	/**
	 * Synonym for change()
	 * 
	 * @see #change(java.lang.String, java.lang.String, java.lang.String)
	 * @param text
	 * @param oldPattern
	 * @param newPattern
	 */
	static public String replace( String text, String oldPattern,
			String newPattern ) {

		return change( oldPattern, newPattern, text );

	}

}
