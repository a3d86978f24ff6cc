/*
 * Builds a list of formats that each match one exact value, by setting the value and an Equal
 * comparator on every format before adding it.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.common.Comparator;

import java.awt.Color;

/**
 * Mapped formats assign specific values with combinations of
 * colors, discretions, etc.
 * 
 */
public class MappedFormats extends ValueBasedFormatsImpl {

	
	private static final long serialVersionUID = 1L;


	/**
	 * The given format is changed in place: its value and comparator are overwritten.
	 */
	public void map( String value, ValueBasedFormat format ) {
		format.setValue( value );
		format.setComparator( Comparator.Type.Equal );
		add( format );
	}

	
	/**
	 * Creates a fresh format whose only styling is the background color.
	 */
	public void map( String value, Color backgroundColor ) {
		ValueBasedFormatImpl format = new ValueBasedFormatImpl();
		format.setValue( value );
		format.setComparator( Comparator.Type.Equal );
		format.setBackgroundColor( backgroundColor );
		add( format );
	}

	
}
