/*
 * A spreadsheet cell holds either a plain Value, a number with a date, or an error message.
 * getValue and getNumber return the message for error cells. stringValue shows a numeric cell as
 * its date plus the number, or only the number when the date falls outside 1970 to 2037.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.document.Value;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Represents a cell in a spreadsheet.
 */
public class XlsCell
{
    private Value value;
    private Date date;
    private boolean isNumeric = false;
    private boolean isError = false;
    private Value message;


    /**
     * A shared placeholder cell; XlsRow.get returns it for indexes past the row's last cell.
     */
    public static XlsCell NULL_CELL = new XlsCell( new Value(Value.STRING) );
    public static Date LOW_DATE = null;
    public static Date HIGH_DATE = null;

    /**
     * The bounds are parsed once when the class loads, and a parsing error is swallowed.
     */
    static
    {
        try
        {
            LOW_DATE = new DateTime("1.1.1970", true).getTime();
            HIGH_DATE = new DateTime("31.12.2037", true).getTime();
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    /**
     * No grouping and no fraction digits, so 12345.67 prints as 12346.
     */
    private static final NumberFormat numberFormat =
        new DecimalFormat("####");

    public XlsCell( Value value )
    {
        this.value = value;
    }

    public XlsCell( Date date, double number )
    {
        this.date = date;
        this.value = new Value( number );
        isNumeric = true;
    }

    /**
     * Error cells are made through the static error method.
     */
    protected XlsCell( String message )
    {
        this.message = new Value(message);
        isError = true;
    }

    public String stringValue()
    {
        if (isNumeric)
        {
            if (date != null && (date.before(LOW_DATE) || date.after(HIGH_DATE)))
            {
                return numberFormat.format(value.doubleValue());
            }
            return new DateTime(date) + " (" +
                numberFormat.format(value.doubleValue()) + ")";
        }
        return getValue().stringValue();
    }

    public boolean isNumeric()
    {
        return isNumeric;
    }

    public static XlsCell error( String message )
    {
        return new XlsCell( message );
    }

    public Date getDate()
    {
        return date;
    }

    public Value getNumber()
    {
        return getValue();
    }

    public Value getValue()
    {
        if (isError)
        {
            return message;
        }
        return value;
    }

}
