package com.cyteto.v20.util;

import com.cyteto.v20.J;
import com.cyteto.v20.util.time.PureDate;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**

 Combination between java.util.Date and java.util.Calendar.
 Stores both a date value as well as a calendar for parsing
 and manipulating the date.
 </p>
 Call setTime(...) in order to set the java.util.Date value
 from e.g. a String input.<br />
 Call set(...) to set the date using the Calendar built into the object.
 The new date value is then stored in the object.
 @see #setTime
 @see #getTime
 */

public class DateTime extends FixDateTime {

  private static final long serialVersionUID = 1L;

  // create ------------------------------------------------------------------
  public DateTime() {
    super();
  }

  public DateTime( FixDateTime date ) {
    super( date );
  }

  public DateTime( Date date ) {
    super( date );
  }

  public DateTime( Timestamp timestamp ) {
    super( timestamp );
  }

  public DateTime( Time time ) {
    super( time );
  }

  public DateTime( String dateString, boolean strict ) throws Exception {
    super( dateString, strict );
  }

  /**
   Parses the date from its day, month, year, hour, minute and second parts.
    * @throws Exception if one of the fields cannot be parsed
   */
  public DateTime( String day, String month, String year, String hour,
    String minute, String second ) throws Exception {
    super( day, month, year, hour, minute, second );
  }

  public DateTime( long currentTimeMillis ) {
    super( currentTimeMillis );
  }

  public DateTime( int year, int month, int date, int hour, int minute,
    int second, int milliSecond ) {
    super( year, month, date, hour, minute, second, milliSecond );
  }
  
  public DateTime( int year, int month, int date ) {
    super( year, month, date );
  }
  
  public DateTime( PureDate date, com.cyteto.v20.util.time.Time additionalTime ) {
    super( date, additionalTime );
  }

  // Converts a date without time directly into DateTime.
  public DateTime( PureDate date ) {
    super( date );
  }

  // public -------------------------------------------------------------------
  /**
   Set the time from a string.
   If dateString is not empty but cannot be parsed, then an exception is
   thrown and the date remains untouched.
    * @param dateString date string to parse
    * @throws java.lang.Exception if the string cannot be parsed
   */
  public void setTime( String dateString, boolean strict ) throws Exception {
    setTimeImpl( parseTime( dateString, strict ) );
  }
  
  /**
   Formats:
   yyyy.MM.dd HH:mm:ss,
   yyyy.MM.dd HH:mm,
   yyyy.MM.dd HH
    * @throws java.lang.Exception if the string cannot be parsed
   */
  public void setTimeFromDateTimeString( String dateTimeString, boolean strict )
    throws Exception {

    // Null or empty input clears the date instead of failing.
    if( J.isNull( dateTimeString ) ) {
      setTime( (Date) null );
      return;
    }

    Date date = null;
    try {
      // The parsers are shared instances, so every parse is done under their lock.
      synchronized( dateTimeParser ) {
        date = dateTimeParser.parse( dateTimeString );
      }
    }
    catch( ParseException ex ) {

      // If strict, don't convert any further:
      if( strict ) throw new Exception( ex.toString() + " (" +
        dateTimeString + ")" );

      // HH:mm
      try {
        synchronized( dateTimeParser ) {
          date = dateTimeParser.parse( dateTimeString + ":00" );
        }
      }
      catch( ParseException ex1 ) {

        // If strict, don't convert any further:
        if( strict ) throw new Exception( ex1.toString() + " (" +
          dateTimeString + ")" );

        // HH
        try {
          synchronized( dateTimeParser ) {
            date = dateTimeParser.parse( dateTimeString + ":00:00" );
          }
        }
        catch( ParseException ex2 ) {
          throw new Exception( ex2.toString() + " (" +
            dateTimeString + ")" );
        }
      }
    }

    setTime( date );
  }

  /**
   Formats:<br>
   yyyy.MM.dd<br>
    * @throws java.lang.Exception if the string cannot be parsed
   */
  public void setTimeFromDateString( String dateString ) throws Exception {

    if( J.isNull( dateString ) ) {
      setTime( (Date) null );
      return;
    }

    Date date = null;
    try {
      synchronized( dateParser ) {
        date = dateParser.parse( dateString );
      }
    }
    catch( ParseException ex ) {
      throw new Exception( ex.toString() + " (" + dateString + ")" );
    }

    setTime( date );
  }

  /**
   Formats:<br>
   HH:mm<br>
   HH.mm<br>
   HHmm<br>
   HH<br>
   HH:mm:ss<br>
   HH.mm.ss<br>
    * @throws java.lang.Exception if the string cannot be parsed
   */
  public void setTimeFromTimeString( String timeString, boolean strict )
    throws Exception {

    if( J.isNull( timeString ) ) {
      setTime( (Date) null );
      return;
    }

    // Allows "." as a separator, so "14.30" is read as "14:30".
    timeString = timeString.replace( '.', ':' );

    Date date = null;
    try {
      synchronized( timeParser ) {
        date = timeParser.parse( timeString );
      }
    }
    catch( ParseException ex ) {

      // If strict, don't convert any further:
      if( strict ) throw new Exception( ex.toString() + " (" +
        timeString + ")" );

      // HH:mm
      if( timeString.indexOf( ':' ) == -1 && timeString.length()>=3 ) {
        // Inserts a colon before the last two digits. Example: "930" becomes "9:30" and "1430"
        // becomes "14:30".
        int sep = timeString.length() - 2;
        timeString = timeString.substring( 0, sep ) + ":" +
          timeString.substring( sep );
      }
      try {
        synchronized( timeParser ) {
          date = timeParser.parse( timeString + ":00" );
        }
      }
      catch( ParseException ex1 ) {

        // If strict, don't convert any further:
        if( strict ) throw new Exception( ex1.toString() + " (" +
          timeString + ")" );

        // HH
        try {
          synchronized( timeParser ) {
            date = timeParser.parse( timeString + ":00:00" );
          }
        }
        catch( ParseException ex2 ) {
          throw new Exception( ex2.toString() + " (" +
            timeString + ")" );
        }
      }
    }

    setTime( date );
  }

  /**
   Set the time.
  @see #setTime(Timestamp)
   */
  public void setTime( Date date ) {
    setTimeImpl( date );
  }

  /**
   Set the time.
   @see #setTime(Date)
   */
  public void setTime( Timestamp timestamp ) {
    setTimeImpl( timestamp );
  }

  /**
   @see #setTime(Date). Declared to prevent ambiguity warnings in compiler
   due to the fact that java.sql.Time extends java.util.Date
   */
  public void setTime( Time time ) {
    setTimeImpl( time );
  }

  /**
   Set the time.
   @see #setTime(Date)
   */
  public void setTime( long time ) {
    setTimeImpl( time );
  }

  /**
   Changes the field-values in the Calendar of the DateTime.
   Attention!
   Month starts by 0!
   */
  public void set( int year, int month, int date, int hour, int min,
    int sec, int millis ) {
    set( Calendar.YEAR, year );
    set( Calendar.MONTH, month );
    set( Calendar.DATE, date );
    set( Calendar.HOUR_OF_DAY, hour );
    set( Calendar.MINUTE, min );
    set( Calendar.SECOND, sec );
    set( Calendar.MILLISECOND, millis );
  }

  /**
   Changes the field-values in the Calendar of the DateTime.
   Attention!
   Month starts by 0!
   */
  public void add( int field, int value ) {
    super.addImpl( field, value );
  }

  /**
   Changes the field-values in the Calendar of the DateTime.
   Attention!
   Month starts by 0!
   */
  public void set( int field, int value ) {
    setImpl( field, value );
  }

  /**
   Access the calendar within the DateTime object.
    * @return calendar
   */
  public Calendar getCalendar() {
    return getCalendar( true );
  }
  
  public int compareTo(DateTime o) {
    return this.compare(o);
  }

  /**
   Increasing order: oldest to newest date.
   */
  public int compare( DateTime other ) {

    boolean isNull = isNull();
    // A null other sorts after a non-null this, which returns -1; this differs from the null
    // handling for otherTime below.
    if( other == null ) return isNull ? 0 : -1;

    Date time = getTime();
    Date otherTime = other.getTime();
    // Null dates sort before set dates.
    if( isNull ) return otherTime == null ? 0 : -1;
    if( otherTime == null ) return isNull ? 0 : 1;
    if( time.before( otherTime ) ) return -1;
    if( time.after( otherTime ) ) return 1;

    return 0;
  }

  /**
   How many days are between this and the other number?
   If this DateTime belongs to a period starting at day of
   other and ending before other or at the same day
   of other, then result==0, means this DateTime happens
   just a moment ago or right today.
   If it happens tomorrow, result==1.
   Result can be negative as well, if other is before
   this.
   @see #daysUntil(DateTime)
   */
  public long daysTill( DateTime other ) {
    return daysUntil( other );
  }

  /**
   How many days are between this and the other number?
   If both dates are in the same day, the result is 0.
   If this date is in the day before the other date, the result is 1.
   On the other hand, if the other date happens 1 day before this date,
   the result is -1.
   @see #compare(DateTime)
   @see #daysTill(DateTime)
   */
  public long daysUntil( DateTime other ) {

    // When either date is missing the result is 0, which cannot be told apart from the same day.
    if( isNull() || other == null || other.isNull() ) return 0L;

    // Works on midnight copies, so this object is left unchanged and the time of day of either
    // date does not count.
    DateTime iterator = dateOnly();
    other = other.dateOnly();
    long days = 0L;

    // Check if other date comes before or after this:
    if( iterator.compare( other ) <= 0 ) {
      // Other date happens later.
      while( iterator.compare( other ) < 0 ) {
        days ++;
        // Stepping through the calendar follows its day rules, so days that are not 24 hours long
        // still count as one day.
        iterator.add( Calendar.DATE, 1 );
      }
    }
    else {
      // Other date happens earlier
      while( iterator.compare( other ) > 0 ) {
        days --;
        iterator.add( Calendar.DATE, -1 );
      }
    }

    return days;
  }
  
  /**
   Time set to 00:00:00. If next==true, adds 1 day afterwards so
   next==true always creates the next midnight.
    */
  public void setMidnight( boolean next ) {
    setMidnightImpl( next );
  }
  
  /**
   * Round this date to the specified field.
   * The field uses the Calendar-CONSTANTS like:<br>
   * Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DATE etc.<br>
   * Rounding to MILLISECOND is not allowed.
   */
  public void round( int field, boolean down ) {

    int roundedField;
    if( field == Calendar.MILLISECOND )
      throw new ArrayIndexOutOfBoundsException(
      "Cannot round Milliseconds" );
    else if( field == Calendar.SECOND ) roundedField = Calendar.MILLISECOND;
    else if( field == Calendar.MINUTE ) roundedField = Calendar.SECOND;
    else if( field == Calendar.HOUR_OF_DAY ) roundedField = Calendar.MINUTE;
    else if( field == Calendar.DATE ) roundedField = Calendar.HOUR_OF_DAY;
    else if( field == Calendar.MONTH ) roundedField = Calendar.DATE;
    else if( field == Calendar.YEAR ) roundedField = Calendar.MONTH;
    else throw new ArrayIndexOutOfBoundsException(
      "Cannot round field '" + field + "'" );

    // Rounds up only when the next smaller field is above its lowest value. Example: at 10:30
    // rounding HOUR_OF_DAY up gives 11:00, and 10:00 stays 10:00.
    final int value = get( roundedField ) - ( roundedField == Calendar.DATE ? 1 : 0 );

    // Round up by one unit of field, unless rounding down or the next
    // smaller field is already at its lowest value.
    if( !down && value != 0 ) {
      // The increment comes before zeroing, so carries into larger fields are handled by the
      // calendar.
      add( field, 1 );
    }

    // The values are already increased or decreased. So just set all
    // values belonging to the smaller fields to zero.
    if( field == Calendar.SECOND ) {
      set( Calendar.MILLISECOND, 0 );
    } else if( field == Calendar.MINUTE ) {
      set( Calendar.MILLISECOND, 0 );
      set( Calendar.SECOND, 0 );
    } else if( field == Calendar.HOUR_OF_DAY ) {
      set( Calendar.MILLISECOND, 0 );
      set( Calendar.SECOND, 0 );
      set( Calendar.MINUTE, 0 );
    } else if( field == Calendar.DATE ) {
      set( Calendar.MILLISECOND, 0 );
      set( Calendar.SECOND, 0 );
      set( Calendar.MINUTE, 0 );
      set( Calendar.HOUR_OF_DAY, 0 );
    } else if( field == Calendar.MONTH ) {
      set( Calendar.MILLISECOND, 0 );
      set( Calendar.SECOND, 0 );
      set( Calendar.MINUTE, 0 );
      set( Calendar.HOUR_OF_DAY, 0 );
      set( Calendar.DATE, 1 );
    }
    else if( field == Calendar.YEAR ) {
      set( Calendar.MILLISECOND, 0 );
      set( Calendar.SECOND, 0 );
      set( Calendar.MINUTE, 0 );
      set( Calendar.HOUR_OF_DAY, 0 );
      set( Calendar.DATE, 1 );
      set( Calendar.MONTH, 0 );
    }
  }

  /**
   Keep the date and set the time of day.
   */
  public void setTime( com.cyteto.v20.util.time.Time time ) {
    // Starts from the date at midnight and adds the offset, so any time already set is replaced.
    setTime( dateOnly().getTime().getTime() +
      time.getMilliSinceMidnight() );
  }

  public DateTime roundMinutes( int round ) {
    int minutes = get( Calendar.MINUTE );
    // Setting a minute value of 60 after rounding rolls over into the next hour through the
    // calendar.
    minutes = J.roundInt( minutes, round );
    set( Calendar.MINUTE, minutes );
    return this;
  }
}
