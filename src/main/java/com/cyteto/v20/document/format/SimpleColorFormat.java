/*
 * A fixed format that supplies only a background color over black text. Every setter ignores its
 * argument, and the other getters return null, false or 0, so it carries no text, value,
 * comparator, hidden setting or expression and cannot be changed after construction.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.Expression;

import java.awt.Color;

public class SimpleColorFormat implements ValueBasedFormat {
	
	
	private static final long serialVersionUID = 1L;
	
	
	private Color color;

	
	/**
	 * @param color Background color.
	 */
	public SimpleColorFormat( Color color ) {
		this.color = color;
	}
	
	
	@Override
	public Color getForegroundColor() {
		// Black regardless of the background color chosen.
		return Color.BLACK;
	}

	
	@Override
	public Color getBackgroundColor() {
		return color;
	}

	
	@Override
	public String getText() {
		return null;
	}

	
	/**
	 * Because setters do nothing, passing this class to MappedFormats.map leaves its value and
	 * comparator unset.
	 */
	@Override
	public void setForegroundColor( Color foregroundColor ) {
	}

	
	@Override
	public void setBackgroundColor( Color backgroundColor ) {
	}

	
	@Override
	public void setText( String text ) {
	}


	@Override
	public String getValue() {
		return null;
	}
	
	
	@Override
	public void setValue( String value ) {
	}
	
	
	@Override
	public Comparator.Type getComparator() {
		return null;
	}
	
	
	@Override
	public void setComparator( Comparator.Type comparator ) {
	}

	
	@Override
	public int getOperandMode() {
		// 0 equals ValueBasedFormat.TEXT.
		return 0;
	}
	
	
	@Override
	public void setOperandMode( int operandMode ) {
	}

	
	@Override
	public boolean getCaseSensitive() {
		return false;
	}

	
	@Override
	public void setCaseSensitive( boolean caseSensitive ) {
	}
	
	
	@Override
	public String getHidden() {
		return null;
	}
	
	
	@Override
	public void setHidden( String hidden ) {
	}


	@Override
	public boolean isExpression() {
		return false;
	}


	@Override
	public Expression getExpression() {
		return null;
	}


}
