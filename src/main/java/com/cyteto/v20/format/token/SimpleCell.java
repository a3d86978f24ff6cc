/*
 * A table cell that holds one typed value (text, number, date or boolean) and an optional token
 * name. Every integer and float constructor widens its value to double and stores a Double tagged
 * NUMBER. The type tag then picks how stringValue renders the value and which typed accessor
 * succeeds. Formatters are attached afterwards through setters, and only stringValue reads them.
 */
package com.cyteto.v20.format.token;

import com.cyteto.v20.format.SimpleToken;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * A table cell with text, number, date or boolean content.
 *
 */
public class SimpleCell extends Cell implements SimpleToken, NamedToken {

    private static final long serialVersionUID = 1L;

    /**
     * Tags kept in type; the constructor sets the tag once, and getType returns it.
     */
    public static final byte TEXT = 0;
    public static final byte NUMBER = 1;
    public static final byte DATE = 2;
    public static final byte BOOLEAN = 3;

    private byte type;
    private Object value;
    /**
     * Both number formatters apply only to NUMBER cells; when both are set, numberFormat wins and
     * userNumberFormat is ignored.
     */
    private NumberFormat numberFormat;
    private NumberFormat userNumberFormat;
    private DateFormat dateFormat;

    private String name = null;

    /**
     * A null string is allowed; stringValue then returns null, and toString shows "SimpleCell
     * (null)".
     */
    public SimpleCell ( String value ) {
        type = TEXT;
        this.value = value;
    }

    public SimpleCell ( String name, String value ) {
        this( value );
        setTokenName( name );
    }


    // Formatted output

    public SimpleCell ( int value, String formatPattern ) {
        // The value is widened to double, so a long above 2^53 can lose precision:
        // 9007199254740993 becomes 9007199254740992.
        this( (double) value, formatPattern );
    }


    public SimpleCell ( long value, String formatPattern ) {
        this( (double) value, formatPattern );
    }


    public SimpleCell ( float value, String formatPattern ) {
        this( (double) value, formatPattern );
    }


    // Unformatted output

    public SimpleCell ( double value ) {
        // Passing null picks the two-argument overload for each type, so every number ends up in
        // the double constructor with no pattern.
        this( value, null );
    }

    public SimpleCell ( float value ) {
        this( value, null );
    }


    public SimpleCell ( int value ) {
        this( value, null );
    }


    public SimpleCell ( long value ) {
        this( value, null );
    }


    public SimpleCell ( double value, String formatPattern ) {
        type = NUMBER;
        this.value = new Double( value );
        // The pattern is only stored. stringValue never applies it, and it is read back through
        // getDateFormatPattern.
        this.formatPattern = formatPattern;
    }


    public SimpleCell ( Date value ) {
        type = DATE;
        // Stores a copy of the date, so later changes to the caller's Date do not reach the cell;
        // a null date throws NullPointerException here.
        this.value = new Date( value.getTime() );
    }

    /**
     * Stays -1 unless the three-argument date constructor sets it.
     */
    private byte originalType = -1;

    private String formatPattern;

    public SimpleCell ( Date value, byte originalType, String dateFormatPattern ) {
        this( value );
        this.originalType = originalType;
        this.formatPattern = dateFormatPattern;
    }


    public byte getOriginalType () {
        return originalType;
    }


    public String getDateFormatPattern () {
        return formatPattern;
    }


    public SimpleCell ( boolean value ) {
        type = BOOLEAN;
        this.value = new Boolean( value );
    }


    /**
     * Renders by type tag. With no formatter, new SimpleCell(1234.5) gives "1234.5" from
     * Double.toString, and 1e7 gives "1.0E7". A date without dateFormat uses Date.toString, and
     * booleans give "true" or "false".
     */
    public String stringValue () {
        if ( value == null ) {
            return null;
        }

        if ( type == TEXT ) {
            return (String) value;
        } else if ( type == NUMBER ) {
            if ( numberFormat != null ) {
                return numberFormat.format( ( (Double) value ).doubleValue() );
            } else if ( userNumberFormat != null ) {
                return userNumberFormat.format( ( (Double) value ).doubleValue() );
            } else {
                return value.toString();
            }
        } else if ( type == DATE ) {
            if ( dateFormat != null ) {
                return dateFormat.format( (Date) value );
            } else {
                return value.toString();
            }
        } else {
            return value.toString();
        }
    }


    /** May throw a runtime exception if the cell doesn't contain a number */
    public double doubleValue () {
        // Only NUMBER cells pass; a TEXT cell throws even if its text looks numeric.
        if ( type == NUMBER ) {
            return ( (Double) value ).doubleValue();
        } else {
            throw new RuntimeException( "Cannot get number value from cell of non-number type." );
        }
    }


    /** May throw a runtime exception if the cell doesn't contain a date */
    public java.util.Date dateValue () {
        if ( type == DATE ) {
            return (java.util.Date) value;
        } else {
            throw new RuntimeException( "Cannot get date value from cell of non-date type." );
        }
    }


    /** May throw a runtime exception if the cell doesn't contain a boolean */
    public boolean booleanValue () {
        if ( type == BOOLEAN ) {
            return ( (Boolean) value ).booleanValue();
        } else {
            throw new RuntimeException( "Cannot get boolean value from cell of non-boolean type." );
        }
    }


    @Override
    public String toString () {
        return "SimpleCell (" + stringValue() + ")";
    }


    public byte getType () {
        return type;
    }


    public NumberFormat getNumberFormat () {
        return numberFormat;
    }


    public void setNumberFormat ( NumberFormat numberFormat ) {
        this.numberFormat = numberFormat;
    }


    public NumberFormat getUserNumberFormat () {
        return userNumberFormat;
    }


    public void setUserNumberFormat ( NumberFormat userNumberFormat ) {
        this.userNumberFormat = userNumberFormat;
    }


    public DateFormat getDateFormat () {
        return dateFormat;
    }


    public void setDateFormat ( DateFormat dateFormat ) {
        this.dateFormat = dateFormat;
    }



    @Override
    public String getTokenName() {
        return name;
    }

    @Override
    public void setTokenName(String name) {
        this.name = name;
    }


    /**
     * Returns the same string as stringValue, so a text cell with a null value gives null here,
     * unlike Text.getTokenString.
     */
    @Override
    public String getTokenString () {
        return stringValue();
    }
}
