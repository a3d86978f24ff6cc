package com.cyteto.v20.util.text;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

/**
 * Format a date showing the calendar week the date belongs to: the caption
 * defined by the client, followed by the week of the year and the two digit
 * year, for example "KW 1/09" for the first week of 2009.<br>
 * <br>
 * A week 1 in December belongs to the next year, a week 52 or 53 in January
 * belongs to the previous year.
 */
public class WeeklyDateFormat extends DateFormat {
  
  private static final long serialVersionUID = 1L;
  
  
  /**
   * Shared Calendar, so one instance must not be used by several threads at once.
   */
  private Calendar calendar = Calendar.getInstance();
  
  private String cwCaption;

  
  public WeeklyDateFormat( String cwCaption ) {
    this.cwCaption = cwCaption;
  }


  @Override
  public StringBuffer format( Date date, StringBuffer toAppendTo,
      FieldPosition fieldPosition ) {
    calendar.setTime( date );
    int week = calendar.get( Calendar.WEEK_OF_YEAR );
    int month = calendar.get( Calendar.MONTH );
    int year = calendar.get( Calendar.YEAR );
    // Calendar weeks can cross the year boundary, so the year is corrected to match the week; for
    // example, 31 December in week 1 becomes next year.
    if( ( week == 1 ) && ( month == Calendar.DECEMBER ) ) {
      year++;
    }
    if( ( week >= 52 ) && ( month == Calendar.JANUARY ) ) {
      year--;
    }
    String yearString = "" + year;
    // Keeps the last two digits, so 2009 becomes "09".
    yearString = yearString.substring( yearString.length() - 2 );
    toAppendTo.append( cwCaption + week + "/" + yearString );
    return toAppendTo;
  }

  
  @Override
  public Date parse( String text, ParsePosition pos ) {
    throw new UnsupportedOperationException();
  }

}
