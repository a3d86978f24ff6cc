/*
 * Holds one conditional formatting rule: a comparator, a compare value or parsed formula, case
 * sensitivity, foreground and background color, a label text, a hidden marker and an operand mode.
 * evaluate compares a given value against the rule. format and parse turn the rule into one
 * semicolon-separated line and back; its fields, in order, are comparator, value, case flag,
 * foreground, background, text, hidden and operand mode. The two setValue methods keep the value
 * and expression fields in step.
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DataTokenizer;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;

import java.awt.Color;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ValueBasedFormatImpl implements ValueBasedFormat {

    private static final long serialVersionUID = 1L;

    private Comparator.Type comparator;

    /**
     * Compare-value or formula
     */
    private String value;

    /**
     * Set only through setValue(Expression). When it is non-null, evaluate uses it instead of
     * value and isExpression reports true.
     */
    private Expression expression;

    private Color foregroundColor;

    private Color backgroundColor;

    @Override
    public Comparator.Type getComparator() {
        return comparator;
    }

    @Override
    public void setComparator( Comparator.Type comparator ) {

        this.comparator = comparator;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue( String value ) {

        this.value = value;
        // Setting plain text always drops a stored expression. Blank or whitespace-only text is
        // stored as null, so "  " becomes null.
        this.expression = null;

        if ( this.value != null && this.value.trim().length() == 0 ) {
            this.value = null;
        }

    }

    public void setValue( Expression expression ) {

        this.expression = expression;
        // value mirrors the expression's source, so format writes the formula text.
        this.value = expression.toString();

    }

    @Override
    public Color getForegroundColor() {
        return foregroundColor;
    }

    @Override
    public void setForegroundColor( Color foregroundColor ) {
        this.foregroundColor = foregroundColor;
    }

    @Override
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor( Color backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }

    private boolean caseSensitive = false;

    @Override
    public boolean getCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public void setCaseSensitive( boolean caseSensitive ) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Defaults to TEXT, so a parsed line without the eighth field keeps the value as plain text.
     */
    private int operandMode = TEXT;
    private String text;

    @Override
    public int getOperandMode() {
        return operandMode;
    }

    @Override
    public void setOperandMode( int operandMode ) {
        this.operandMode = operandMode;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText( String text ) {
        this.text = text;
    }

    String hidden = null;

    @Override
    public String getHidden() {
        return hidden;
    }

    @Override
    public void setHidden( String hidden ) {
        this.hidden = hidden;
    }

    public boolean evaluate( Value value,
                             Map<String, Value> variables ) {

        Value compareValue = null;

        // The formula is evaluated with the given variables. A null result or null value gives an
        // empty Value of the tested value's type, and an AccessException makes the rule not match.
        if ( expression != null ) {
            try {
                DatedValue datedValue = expression.eval( null, null, false, null, variables );
                if ( datedValue != null && datedValue.getValue() != null ) {
                    compareValue = datedValue.getValue();
                } else {
                    compareValue = new Value( value.getType() );
                }
            } catch ( AccessException ex ) {
                return false;
            }
        }
        else {
            // Without a formula, the stored text is built into a Value with the tested value's
            // type before comparing.
            compareValue = new Value( this.value, value.getType() );
        }

        return value.compareTo( comparator, compareValue, caseSensitive );

    }

    /**
     * @return String representation of this instance
     */
    public String format() {

        // Text fields are passed to encodeQP with ';' and '#' as the characters to encode. Null
        // fields are written as a single space rather than left empty, and a null comparator as an
        // empty field. Colors are written as getRGB ints, which include alpha, so opaque red is
        // -65536.
        StringList result = new StringList( ";" );
        result.add( StringUtils.encodeQP( comparator == null ? "" : Comparator.toShort( comparator ), ";#" ) );
        result.add( StringUtils.encodeQP( value == null ? " " : value, ";#" ) );
        result.add( caseSensitive ? "1" : "0" );
        result.add( foregroundColor == null ? " " : "" + foregroundColor.getRGB() );
        result.add( backgroundColor == null ? " " : "" + backgroundColor.getRGB() );
        result.add( StringUtils.encodeQP( text == null ? " " : text, ";#" ) );
        result.add( StringUtils.encodeQP( hidden == null ? " " : hidden, ";#" ) );
        result.add( "" + operandMode );

        return result.toString();

    }

    @Override
    public String toString() {

        return format();

    }

    /**
     * Parse value based format from string
     */
    public static ValueBasedFormatImpl parse( String text ) throws ParseException {

        ValueBasedFormatImpl result = new ValueBasedFormatImpl();
        DataTokenizer tokenizer = new DataTokenizer( text, ";" ); // NOT StringTokenizer!
        // All tokens are collected first, so a missing field shows up below as
        // IndexOutOfBoundsException and is reported as too few elements. Tokens 0 to 4 are
        // required and 5 to 7 are optional.
        List<String> tokens = new ArrayList<String>();
        while ( tokenizer.hasMoreTokens() ) {
            tokens.add( tokenizer.nextToken() );
        }
        // Each failure is turned into a ParseException. NumberFormatException is caught before its
        // superclass IllegalArgumentException. NullPointerException and any other
        // IllegalArgumentException are both reported against the comparator token.
        try {

            String comparatorString = tokens.get( 0 );
            // An empty comparator token leaves the comparator null.
            if ( J.notEmpty( comparatorString ) ) {
                result.setComparator( Comparator.fromShort( StringUtils.decodeQP( comparatorString ) ) );
            }
            // The operand mode is read before the value, because it decides whether the value
            // token is parsed as a formula.
            if ( tokens.size() > 7 ) {
                if ( tokens.get( 7 ).trim().length() > 0 ) {
                    result.setOperandMode( Integer.parseInt( tokens.get( 7 ) ) );
                }
            }

            String valueText = StringUtils.decodeQP( tokens.get( 1 ) );
            // operand mode 1: value is a formula
            if ( result.getOperandMode() == EXPRESSION ) {
                try {
                    Expression expression = Expression.parse( valueText );
                    byte expressionType = expression.getType();
                    // Only formulas that are neither a constant nor a single field are kept as an
                    // Expression. Those two kinds, and text that fails to parse, are stored as
                    // plain text, so isExpression is false for them.
                    if ( expressionType != Expression.CONSTANT && expressionType != Expression.FIELD ) {
                        result.setValue( expression );
                    }
                    else { // constants and plain fields are kept as text
                        result.setValue( valueText );
                    }
                } catch ( Throwable ex ) {
                    result.setValue( valueText ); // not a valid expression -> assume string constant
                }
            } else {
                result.setValue( valueText );
            }

            result.setCaseSensitive( tokens.get( 2 ).equals( "1" ) );

            // A blank color token, which format writes as " ", means no color.
            if ( tokens.get( 3 ).trim().length() == 0 ) {
                result.setForegroundColor( null );
            } else {
                result.setForegroundColor( new Color( Integer.parseInt( tokens.get( 3 ) ) ) );
            }

            if ( tokens.get( 4 ).trim().length() == 0 ) {
                result.setBackgroundColor( null );
            } else {
                result.setBackgroundColor( new Color( Integer.parseInt( tokens.get( 4 ) ) ) );
            }

            if ( tokens.size() > 5 ) {
                result.setText( StringUtils.decodeQP( tokens.get( 5 ) ) );
                // Text decoded to blank becomes null, matching the " " that format writes for a
                // null text; hidden is handled the same way below.
                if ( result.getText().trim().length() == 0 ) {
                    result.setText( null );
                }
            }

            if ( tokens.size() > 6 ) {
                result.setHidden( StringUtils.decodeQP( tokens.get( 6 ) ) );
                if ( result.getHidden().trim().length() == 0 ) {
                    result.setHidden( null );
                }
            }

            return result;

        } catch ( IndexOutOfBoundsException ex ) {
            throw new ParseException( "Cannot parse value based format: Too few elements in '" + text + "'", 0 );
        } catch ( NumberFormatException ex ) {
            throw new ParseException( "Cannot parse value based format: Invalid RGB code for color '" + tokens.get( 3 ) + "' or '" + tokens.get( 4 ) + "'", 0 );
        } catch ( NullPointerException ex ) {
            throw new ParseException( "Cannot parse value based format: Unvalid comparator '" + tokens.get( 0 ) + "'", 0 );
        } catch ( IllegalArgumentException ex ) {
            throw new ParseException( "Cannot parse value based format: Unvalid comparator '" + tokens.get( 0 ) + "'", 0 );
        }

    }

    @Override
    public boolean isExpression() {
        return expression != null;
    }

    @Override
    public Expression getExpression() {
        return expression;
    }

    /**
     * Two ValueBasedFormatImpl instances are equal if all properties are equal.
     */
    @Override
    public boolean equals( Object o ) {

        // All nine fields take part, expression included.
        if ( o instanceof ValueBasedFormatImpl ) {
            ValueBasedFormatImpl other = (ValueBasedFormatImpl) o;
            return J.equal( backgroundColor, other.backgroundColor ) && J.equal( foregroundColor, other.foregroundColor ) &&
                   ( caseSensitive == other.caseSensitive ) && J.equal( comparator, other.comparator ) &&
                   J.equal( expression, other.expression ) && J.equal( hidden, other.hidden ) &&
                   ( operandMode == other.operandMode ) && J.equal( text, other.text ) &&
                   J.equal( value, other.value );
        }

        return false;

    }

    @Override
    public int hashCode() {

        // expression is left out, but equals compares every field listed here, so equal objects
        // still get equal hashes.
        return Objects.hash( comparator, value, foregroundColor, backgroundColor, caseSensitive, operandMode, text, hidden );

    }

}
