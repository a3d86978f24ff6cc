/*
 * Describes one conditional format: the colors, text and hidden setting to apply, plus the value,
 * comparator, operand mode and case flag a caller tests a value against; it is serializable.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.Expression;

import java.awt.Color;
import java.io.Serializable;

/**
 * Color, Text, Hidden, etc.
 * 
 */
public interface ValueBasedFormat extends Serializable {


	/**
	 * Operand mode codes returned by getOperandMode and listed by the OperandMode collection.
	 */
	int TEXT = 0;
	int EXPRESSION = 1;


	Color getForegroundColor();


	void setForegroundColor( Color foregroundColor );


	Color getBackgroundColor();


	void setBackgroundColor( Color backgroundColor );


	String getText();


	void setText( String text );


	String getValue();


	void setValue( String value );


	Comparator.Type getComparator();


	void setComparator( Comparator.Type comparator );


	int getOperandMode();


	void setOperandMode( int operandMode );


	boolean getCaseSensitive();


	void setCaseSensitive( boolean caseSensitive );


	String getHidden();


	void setHidden( String hidden );


	boolean isExpression();


	Expression getExpression();


}
