/*
 * Formats a date as its quarter and year, using one Calendar per instance that each call sets
 * anew; parsing throws UnsupportedOperationException.
 */
package com.cyteto.v20.util.text;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

/**
 * Format a date showing the quarter the date belongs to.
 */
public class QuarterlyDateFormat extends DateFormat {
  
  private static final long serialVersionUID = 1L;

  private Calendar calendar = Calendar.getInstance();
  

  @Override
  public StringBuffer format( Date date, StringBuffer toAppendTo,
      FieldPosition fieldPosition ) {
    calendar.setTime( date );
    // MONTH counts from 0, so month 10 gives 1 + 10 / 3 = 4 and the text "Q 04/" followed by the
    // year.
    int quarter = 1 + calendar.get( Calendar.MONTH ) / 3;
    toAppendTo.append( "Q 0" + quarter + "/" + calendar.get( Calendar.YEAR ) );
    return toAppendTo;
  }

  
  @Override
  public Date parse( String text, ParsePosition pos ) {
    throw new UnsupportedOperationException();
  }

}
