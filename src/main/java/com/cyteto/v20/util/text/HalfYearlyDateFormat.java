/*
 * Formats a date as its half year and year, using one Calendar per instance that each call sets
 * anew; parsing throws UnsupportedOperationException.
 */
package com.cyteto.v20.util.text;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

/**
 * Format a date showing the half year the date belongs to.
 */
public class HalfYearlyDateFormat extends DateFormat {
  
  private static final long serialVersionUID = 1L;

  private Calendar calendar = Calendar.getInstance();
  

  @Override
  public StringBuffer format( Date date, StringBuffer toAppendTo,
      FieldPosition fieldPosition ) {
    calendar.setTime( date );
    // MONTH counts from 0, so months 0–5 give 1 and 6–11 give 2; month 7 yields "H 02/" followed
    // by the year.
    int halfYear = 1 + calendar.get( Calendar.MONTH ) / 6;
    toAppendTo.append( "H 0" + halfYear + "/" + calendar.get( Calendar.YEAR ) );
    return toAppendTo;
  }

  
  @Override
  public Date parse( String text, ParsePosition pos ) {
    throw new UnsupportedOperationException();
  }

}
