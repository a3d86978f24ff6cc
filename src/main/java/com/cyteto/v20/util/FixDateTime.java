/*
 * Wraps a single instant as a java.util.Date that may be null, with a Calendar built on demand for
 * field access and arithmetic. Constructors accept dates, epoch milliseconds, field values or
 * German-style strings. parseTime handles the strings through shared SimpleDateFormat parsers,
 * with fallbacks for partial times and two-digit years. Reads go through get and getCalendar, and
 * writes go through setImpl, addImpl and setTimeImpl, which keep date and calendar1 in step.
 * Output is built by hand as dd.MM.yyyy HH:mm:ss or a year-first sortable form, and a null date
 * gives either empty strings or the current time.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.lang.Nullable;
import com.cyteto.v20.util.time.PureDate;

import java.io.Serializable;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FixDateTime implements Nullable, DateTimeBase, Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Format codes for toString(byte); any other value yields an empty string.
   */
  public static final byte SORTABLE = 0;
  public static final byte SORTABLE_WITH_TIME = 1;

  /**
   * Month values are zero-based like Calendar.MONTH, as the int constructors and
   * get(Calendar.MONTH) expect.
   */
  public static final int JAN = 0;
  public static final int FEB = 1;
  public static final int MAR = 2;
  public static final int APR = 3;
  public static final int MAY = 4;
  public static final int JUN = 5;
  public static final int JUL = 6;
  public static final int AUG = 7;
  public static final int SEP = 8;
  public static final int OCT = 9;
  public static final int NOV = 10;
  public static final int DEC = 11;


  public static boolean patch = true;

  /**
   * Caution: Can be null!
   */
  protected Calendar calendar1;

  /**
   * Can be null.
   */

  private Date date;
  protected static DateFormat dateFormatter = new SimpleDateFormat( "dd.MM.yyyy", Locale.GERMANY );
  protected static DateFormat dateTimeFormatter = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss", Locale.GERMANY );
  /**
   * The parsers are shared by all instances and threads, so parseTime locks each one while it
   * parses. Their yy field reads exactly two digits through the formatter's century window and
   * reads any other digit run literally.
   */
  protected static DateFormat dateParser = new SimpleDateFormat( "dd.MM.yy", Locale.GERMANY );
  protected static DateFormat dateTimeParser = new SimpleDateFormat( "dd.MM.yy HH:mm:ss", Locale.GERMANY );
  /**
   * Single-letter fields accept one or two digits, so 9:5:0 parses as well as 09:05:00.
   */
  protected static DateFormat timeParser = new SimpleDateFormat( "H:m:s", Locale.GERMANY );


  /**
   * Offset in minutes added to the current time by the default constructor.
   */
  protected static int timeDifference = 0;

  
  public FixDateTime()
  {
    commonConstructor( new Date() );
    long time = date.getTime();
    // Keeps whole seconds only: 1234567 ms loses its remainder 567 and becomes 1234000, before the
    // global minute offset is added.
    long remainder = time % 1000L;
    time = time - remainder;
    date = new Date( time );
    fixTimeDifference();
  }


  public FixDateTime( FixDateTime date )
  {
    // A null argument, or a FixDateTime whose date is null, gives a null instance; otherwise the
    // same Date object is stored.
    commonConstructor( date == null ? null : date.getTime() );
  }


  public FixDateTime( Date date )
  {
    commonConstructor( date );
  }

  public FixDateTime( Timestamp timestamp )
  {
    // Timestamp and java.sql.Time are Date subclasses and are stored as they are.
    commonConstructor( timestamp );
  }


  public FixDateTime( java.sql.Time time )
  {
    commonConstructor( time );
  }


  /**
   * In strict mode only a string that matches dd.MM.yy, or dd.MM.yy HH:mm:ss, on the first try is
   * accepted; J.isNull decides which strings give a null instance.
   */
  public FixDateTime( String dateString, boolean strict ) throws Exception
  {
    if( J.isNull( dateString ) )
      commonConstructor( null );
    else
    {
      // Keeps the parsed calendar so later field access need not rebuild it.
      calendar1 = parseTime( dateString, strict );
      date = calendar1.getTime();
    }
  }


  public FixDateTime( String day, String month, String year, String hour, String minute, String second ) throws Exception
  {
    // Two-digit years use a fixed window: "05" gives 2005 and "85" gives 1985, while "0085" is
    // longer than two characters and stays 85.
    int yearNum = Value.toInt( year );
    if( year.length() <= 2 && yearNum < 100 )
    {
      // 2 Stellen, 00 <= year <= 99
      // sliding window: >= 70 -> 19XX, sonst 20XX
      if( yearNum < 70 )
        yearNum += 2000;
      else
        yearNum += 1900;
    }

    // The month string is one-based here, unlike in the int constructor.
    calendar1 = new GregorianCalendar( yearNum, Value.toInt( month ) - 1, Value.toInt( day ), Value.toInt( hour ), Value.toInt( minute ), Value.toInt( second ) );
    commonConstructor( calendar1.getTime() );
  }

  public FixDateTime( long time )
  {
    commonConstructor( new Date( time ) );
  }


  public FixDateTime( int year, int month, int day, int hour, int minute, int second, int millisecond )
  {
    // The month is zero-based (see JAN to DEC). Out-of-range fields roll over because
    // GregorianCalendar is lenient by default, so month 12 becomes January of the next year.
    calendar1 = new GregorianCalendar( year, month, day, hour, minute, second );
    // A zero millisecond leaves that field as the calendar constructor set it.
    if( millisecond != 0 )
      calendar1.set( Calendar.MILLISECOND, millisecond );

    commonConstructor( calendar1.getTime() );
  }


  public FixDateTime( int year, int month, int day )
  {
    this( year, month, day, 0, 0, 0, 0 );
  }


  public FixDateTime( PureDate date, com.cyteto.v20.util.time.Time time )
  {
    // The enum ordinal serves as the zero-based month, so its constants must be in calendar order.
    this( date.getYear(), date.getMonth().ordinal(), date.getDay() );
    // Replaces the time of day by adding the time's milliseconds since midnight to the start of
    // the day.
    setTimeImpl( time );
  }
  
  
  public FixDateTime( PureDate date )
  {
    this( date, com.cyteto.v20.util.time.Time.MIN_TIME );
  }
  


  /**
   * Generate obj. from Date.
   */

  protected void commonConstructor( Date date )
  {
    // Leaves calendar1 as it is: the int and string constructors set it beforehand, and the others
    // leave it null for getCalendar to build on demand.
    this.date = date;
  }


  /**
   * Shifts the date by timeDifference minutes.
   */
  private void fixTimeDifference()
  {
    // timeDifference is in minutes, so a value of 5 shifts the date by 300000 ms.
    if( timeDifference != 0 )
    {
      date = new Date( date.getTime() + timeDifference * 60000 );
    }
  }




  /**
   * Tries progressively looser forms and returns a calendar truncated to whole seconds. Time-only
   * input lands on the formatter's default epoch day. Every failure becomes a plain Exception
   * quoting the string, possibly in its rewritten form.
   */
  protected static Calendar parseTime( String dateString, boolean strict ) throws Exception
  {
    // A space separates the date from the time, and the position of the last dot shows whether
    // dots appear in the time part.
    int dateTimeSep = dateString.indexOf( ' ' );
    int lastDot = dateString.lastIndexOf( '.' );

    Date date = null;



    if( dateTimeSep == -1 )
    {
      // no date and time given -> only date given or only time given
      // try date format 

      try
      {
        synchronized( dateParser )
        {
          date = dateParser.parse( dateString );
        }
      }
      catch( ParseException ex1 )
      {
        // In strict mode a string without a space must be a full dd.MM.yy date.
        if( strict )
          throw new Exception( ex1.toString() + " (" + dateString + ")" );

        // kein Datum, sondern nur Zeit -> 10.00 -> 10:00 -> 10:00:00

        if( lastDot != -1 )
          dateString = dateString.replace( '.', ':' );

        // Four digits such as 1030 become 10:30, while two digits such as 10 stay as they are and
        // are completed below.
        if( dateString.indexOf( ':' ) == -1 )
        {
          // kein doppelpunkt -> 1000 -> 10:00
          if( dateString.length() >= 3 )
          {
            int sep = dateString.length() - 2;
            dateString = dateString.substring( 0, sep ) + ":" + dateString.substring( sep );
          }
        }

        try
        {
          synchronized( timeParser )
          {
            // H:m:s needs all three parts, so 10:30 fails here and is retried with seconds, and 10
            // is retried with both minutes and seconds.
            date = timeParser.parse( dateString );
          }
        }
        catch( ParseException ex2 )
        {
          if( strict )
            throw new Exception( ex2.toString() + " (" + dateString + ")" );

          // 12:00 -> 12:00:00

          try
          {
            synchronized( timeParser )
            {
              date = timeParser.parse( dateString + ":00" );
            }
          }
          catch( ParseException ex3 )
          {
            if( strict )
              throw new Exception( ex3.toString() + " (" + dateString + ")" );

            try
            {
              synchronized( timeParser )
              {
                date = timeParser.parse( dateString + ":00:00" );
              }
            }
            catch( ParseException ex4 )
            {
              // The last fallback rethrows in either mode.
              throw new Exception( ex4.toString() + " (" + dateString + ")" );
            }
          }
        }
      }


    }
    else
    {
      // case: dateString contains date and time

      if( lastDot > dateTimeSep )
      {
        // '.' in der Zeit -> ':'
        String timeString = dateString.substring( dateTimeSep + 1 );
        // Only the part after the space is rewritten, so "01.02.05 10.30" becomes "01.02.05 10:30"
        // while the date keeps its dots.
        timeString = timeString.replace( '.', ':' );
        dateString = dateString.substring( 0, dateTimeSep ) + " " + timeString;
      }

      try
      {
        synchronized( dateTimeParser )
        {
          date = dateTimeParser.parse( dateString );
        }
      }
      catch( ParseException ex1 )
      {
        if( strict )
          throw new Exception( ex1.toString() + " (" + dateString + ")" );

        try
        {
          synchronized( dateTimeParser )
          {
            // Same completion as for time-only input: missing seconds first, then missing minutes
            // and seconds.
            date = dateTimeParser.parse( dateString + ":00" );
          }
        }
        catch( ParseException ex2 )
        {
          if( strict )
            throw new Exception( ex2.toString() + " (" + dateString + ")" );

          try
          {
            synchronized( dateTimeParser )
            {
              date = dateTimeParser.parse( dateString + ":00:00" );
            }
          }
          catch( ParseException ex3 )
          {
            throw new Exception( ex3.toString() + " (" + dateString + ")" );
          }
        }
      }
    }



    Calendar calendar = new GregorianCalendar();
    // Uses the default time zone, as the parsers do.
    calendar.setTime( date );

    int yearNum = calendar.get( Calendar.YEAR );
    // Years below 100 arise when the formatter reads a digit run literally, as in "01.02.5". They
    // are widened with the 70 window unless the string holds the year with two leading zeros, so
    // "5" gives 2005 but "0005" stays year 5.
    if( yearNum < 100 )
    {
      if( dateString.indexOf( "00" + yearNum ) == -1 )
      {
        // sliding window: >= 70 -> 19XX, sonst 20XX
        if( yearNum < 70 )
          yearNum += 2000;
        else
          yearNum += 1900;
      }

      calendar.set( Calendar.YEAR, yearNum );
    }

    // Keeps results on whole seconds, like the no-argument constructor.
    calendar.set( Calendar.MILLISECOND, 0 );

    return calendar;
  }




  /**
   * The setTimeImpl overloads keep calendar1 either null or in step with date; the Date and long
   * forms drop the calendar so that it is rebuilt from date on demand.
   */
  protected void setTimeImpl( Calendar calendar )
  {
    calendar1 = calendar;
    date = calendar == null ? null : calendar.getTime();
  }


  protected void setTimeImpl( Date date )
  {
    this.date = date;
    calendar1 = null;
  }


  protected void setTimeImpl( long time )
  {
    date = new Date( time );
    calendar1 = null;
  }
  
  
  /**
   * Applies each field in turn through setImpl(int, int), from year down to millisecond, and each
   * step writes back to date.
   */
  protected void setImpl( int year, int month, int day, int hour, int minute, int second, int millisecond )
  {
    setImpl( Calendar.YEAR, year );
    setImpl( Calendar.MONTH, month );
    setImpl( Calendar.DATE, day );
    setImpl( Calendar.HOUR_OF_DAY, hour );
    setImpl( Calendar.MINUTE, minute );
    setImpl( Calendar.SECOND, second );
    setImpl( Calendar.MILLISECOND, millisecond );
  }
  


  public boolean isNull()
  {
    return date == null;
  }


  /**
   * A null date reads as 0, the same value as the epoch instant.
   */
  public long getTimeMillis()
  {
    return date == null ? 0L : date.getTime();
  }


  public Date getTimeImpl()
  {
    return date;
  }


  /**
   * Zero is a no-op, and so is a null date, because getCalendar then returns null. The calendar
   * carries overflow into higher fields, so adding one day to the last day of a month moves into
   * the next month.
   */
  protected void addImpl( int field, int value )
  {
    if( value != 0 )
    {
      Calendar calendar = getCalendar( true );
      if( calendar != null )
      {
        calendar.add( field, value );
        setCalendar( calendar );
      }
    }
  }


  private void setCalendar( Calendar calendar )
  {
    calendar1 = calendar;
    date = calendar1 == null ? null : calendar1.getTime();
  }


  /**
   * Builds the calendar only when asked and only when a date exists; otherwise it returns the
   * cached calendar, which may be null.
   */
  protected Calendar getCalendar( boolean createIfNecessary )
  {
    if( calendar1 == null && createIfNecessary && date != null )
    {
      calendar1 = new GregorianCalendar();
      calendar1.setTime( date );
    }
    return calendar1;
  }


  protected void setImpl( int field, int value )
  {
    // Without a calendar, milliseconds are set on the raw time: 1234567 with value 89 keeps the
    // whole second 1234000 and gives 1234089, and the calendar stays unbuilt.
    if( calendar1 == null && field == Calendar.MILLISECOND )
    {
      if( !isNull() )
      {
        long time = getTimeMillis();
        long remainer = time % 1000;
        time = time - remainer;

        time = time + value;

        setTimeImpl( new Date( time ) );
      }
    }
    else
    {
      // A null date makes this a no-op.
      Calendar calendar = getCalendar( true );
      if( calendar != null )
      {
        calendar.set( field, value );
        setCalendar( calendar );
      }
    }
  }


  /**
   * For a null date the current time's fields are read through the deprecated Date getters, and
   * fields not listed give 0.
   */
  public int get( int field )
  {
    Calendar calendar = getCalendar( true );
    if( calendar != null )
    {
      return calendar.get( field );
    }
    else
    {
      // null date: fields of the current time are returned
      Date now = new Date();

      switch( field )
      {
        case Calendar.YEAR:
          // Date.getYear counts from 1900, hence the offset; Date months are zero-based, as in
          // Calendar.
          return (now.getYear() + 1900);

        case Calendar.MONTH:
          return now.getMonth();

        case Calendar.DAY_OF_MONTH:
          return now.getDate();

        case Calendar.HOUR_OF_DAY:
          return now.getHours();

        case Calendar.MINUTE:
          return now.getMinutes();

        case Calendar.SECOND:
          return now.getSeconds();

        case Calendar.DAY_OF_WEEK:
          return now.getDay();


        case Calendar.MILLISECOND:
          return (int)( now.getTime() % 1000 );

        default:
          return 0;
      }
    }
  }



  public String getDateString()
  {
    // A null date gives an empty string here rather than today's date, unlike
    // getManualDateTimeString.
    if( date == null )
      return "";

    return getManualDateTimeString( true, false, false );
  }


  public String getDateTimeString()
  {

    // date == null geht infolge der ersten Überprüfung nicht
    // zur getManualDateTimeString-methode - hier muss auf null geprüft werden!

    if( isNull() )
      return "";

    return getManualDateTimeString( true, true, true );
  }


  /**
   * Returns the time of day in the default time zone.
   */

  public String getTimeString()
  {
    if( isNull() )
      return "";

    return getManualDateTimeString( false, true, true );
  }


  /**
   * Formats manually as dd.MM.yyyy HH:mm:ss without using the shared formatters.
   * A null date is formatted as the current time.
   */

  public String getManualDateTimeString( boolean withDate, boolean withTime, boolean withSeconds )
  {
    // Reads fields in the calendar's default time zone; a null date falls back to the current
    // time.
    Calendar calendar = getCalendar( true );

    // calendar is null only if the date is null

    Date now = null;
    if( calendar == null )
      now = new Date();

    StringBuffer result = new StringBuffer();

    if( withDate )
    {
      // assure forced double-digits for the date:

      int number = -1;
      if( calendar != null )
        number = calendar.get( Calendar.DAY_OF_MONTH );
      else
        number = now.getDate();

      // Out-of-range values are reported on stderr and stdout and replaced, so the output keeps
      // its shape.
      if( number < 0 )
      {
        System.err.println( "Error in Java VM: calendar.get( Calendar.DAY_OF_MONTH ) returned " + number );
        System.out.println( "Corrected to 0. Continuing." );
        number = 0;
      }

      // Day, month, hour, minute and second are padded to two digits but the year is not: day 5,
      // month index 2, year 987 at 9:07:03 gives "05.03.987 09:07:03".
      if( number < 10 )
      {
        result.append( "0" );
        result.append( number );
      }
      else
        result.append( number );

      result.append( "." );

      // assure double-digits for month:
      if( calendar != null )
        number = calendar.get( Calendar.MONTH ) + 1;
      else
        number = now.getMonth() + 1;

      if( number < 1 || number > 12 )
      {
        System.err.println( "Error in Java VM: calendar.get( Calendar.MONTH ) + 1 returned " + number );
        System.out.println( "Corrected to 1. Continuing." );
        number = 1;
      }

      if( number < 10 )
      {
        result.append( "0" );
        result.append( number );
      }
      else
        result.append( number );

      result.append( "." );

      if( calendar != null )
        number = calendar.get( Calendar.YEAR );
      else
        number = now.getYear() + 1900;

      if( number < 0 )
      {
        System.err.println( "Error in Java VM: calendar.get( Calendar.YEAR ) returned " + number );
        System.out.println( "Corrected to 0. Continuing." );
        number = 0;
      }

      result.append( number );

      // The space is written only when both date and time are included.
      if( withTime )
        result.append( " " );
    }


    if( withTime )
    {
      // assure forced double-digits for the hour:

      int number = -1;
      if( calendar != null )
        number = calendar.get( Calendar.HOUR_OF_DAY );
      else
        number = now.getHours();

      if( number < 0 || number > 23 ) // Check for VM error
      {
        System.err.println( "Error in Java VM: calendar.get( Calendar.HOUR_OF_DAY ) returned " + number );
        System.out.println( "Corrected to 0. Continuing." );
        number = 0;
      }

      if( number < 10 )
      {
        result.append( "0" );
        result.append( number );
      }
      else
        result.append( number );

      result.append( ":" );


      // assure double-digits for minute value:
      if( calendar != null )
        number = calendar.get( Calendar.MINUTE );
      else
        number = now.getMinutes();

      if( number < 0 || number > 59 ) // Check for VM error
      {
        System.err.println( "Error in Java VM: calendar.get( Calendar.MINUTE ) returned " + number );
        System.out.println( "Corrected to 0. Continuing." );
        number = 0;
      }

      if( number < 10 )
      {
        result.append( "0" );
        result.append( number );
      }
      else
        result.append( number );


      if( withSeconds )
      {
        result.append( ":" );

        // assure double-digits for second
        if( calendar != null )
          number = calendar.get( Calendar.SECOND );
        else
          number = now.getSeconds();

        if( number < 0 || number > 59 ) // Check for VM error
        {
          System.err.println( "Error in Java VM: calendar.get( Calendar.SECOND ) returned " + number );
          System.out.println( "Corrected to 0. Continuing." );
          number = 0;
        }

        if( number < 10 )
        {
          result.append( "0" );
          result.append( number );
        }
        else
          result.append( number );
      }
    }

    return result.toString();
  }



  public int compareTo( DateTimeBase o )
  {
    return compare( o );
  }


  /**
   * A null date sorts before a non-null date. If other itself is null,
   * -1 is returned for a non-null date and 0 for a null date.
   */

  public int compare( DateTimeBase other )
  {
    boolean isNull = isNull();

    if( other == null )
      return isNull ? 0 : -1;

    // The other side is read through DateTimeBase.getTimeImpl, so any implementation can be
    // compared.
    Date a = getTimeImpl();
    Date b = other.getTimeImpl();

    if( isNull )
    {
      if( b == null )
        return 0;

      return -1;
    }
    else
    {
      // date != null
      if( b == null )
      {
        if( isNull )
          return 0;

        return 1;
      }

      // Only the Date instants are compared, not the calendars; equal instants give 0.
      if( a.before( b ) )
        return -1;

      if( a.after( b ) )
        return 1;

      return 0;
    }
  }


  public String toString()
  {
    // A null date prints as an empty string.
    return getDateTimeString();
  }


  public long daysTill( FixDateTime other )
  {
    return daysUntil( other );
  }


  public long daysUntil( FixDateTime other )
  {
    // A null on either side gives 0 rather than an error.
    if( other == null || isNull() || other.isNull() )
      return 0L;

    // Whole days are compared, so the time of day of either date does not count.
    FixDateTime iterator = dateOnly();
    other = other.dateOnly();
    long days = 0L;
    // Counts by stepping one calendar day at a time, so the cost grows with the distance. From day
    // 3 at 10:00 to day 5 at 08:00, both become midnight and the result is 2; the reverse order
    // gives -2.
    if( iterator.compare( other ) <= 0 )
    {
      while( iterator.compare( other ) < 0 )
      {
        days++;
        iterator.addImpl( Calendar.DAY_OF_MONTH, 1 );
      }
    }
    else
    {
      while( iterator.compare( other ) > 0 )
      {
        days--;
        iterator.addImpl( Calendar.DAY_OF_MONTH, -1 );
      }
    }

    return days;
  }


  public String toString( byte format )
  {
    String result = "";

    // The year is not padded, and the time part uses dashes rather than colons: year 987, month
    // index 2, day 5 at 9:07:03 with SORTABLE_WITH_TIME gives "987-03-05 09-07-03". A null date
    // goes through get and so formats the current time.
    if( format == SORTABLE || format == SORTABLE_WITH_TIME )
    {
      // year
      result += get( Calendar.YEAR ) + "-";

      // month
      int month = get( Calendar.MONTH ) + 1;
      result += month < 10 ? "0" + month : "" + month;
      result += "-";

      // day
      int day = get( Calendar.DAY_OF_MONTH );
      result += day < 10 ? "0" + day : "" + day;
    }

    if( format == SORTABLE_WITH_TIME )
    {
      // space
      result += " ";

      // hour
      int hour = get( Calendar.HOUR_OF_DAY );
      result += hour < 10 ? "0" + hour : "" + hour;
      result += "-";

      // minute
      int minute = get( Calendar.MINUTE );
      result += minute < 10 ? "0" + minute : "" + minute;
      result += "-";

      // second
      int second = get( Calendar.SECOND );
      result += second < 10 ? "0" + second : "" + second;
    }

    return result;
  }


  public int hashCode()
  {
    // Depends only on the millisecond value, so equal instants hash alike, and a null date hashes
    // like the epoch instant, which equals still tells apart.
    String millis = "" + getTimeMillis();
    return ("" + millis + millis).hashCode();
  }


  public boolean equals( Object o )
  {
    // Accepts any FixDateTime, including subclasses, and compares instants only; two null dates
    // are equal.
    if( !( o instanceof FixDateTime ) )
      return false;

    FixDateTime dateTime = (FixDateTime)o;

    if( isNull() )
      return dateTime.isNull();
    else if( dateTime.isNull() )
      return false;

    return getTimeImpl().getTime() == dateTime.getTimeImpl().getTime();
  }


  /**
   * With next set, a day is added first, so the result is the following midnight; a null date
   * leaves everything unchanged.
   */
  protected void setMidnightImpl( boolean next )
  {
    if( next )
      addImpl( Calendar.DAY_OF_MONTH, 1 );

    setImpl( Calendar.HOUR_OF_DAY, 0 );
    setImpl( Calendar.MINUTE, 0 );
    setImpl( Calendar.SECOND, 0 );
    // By this point the calendar exists, so the millisecond step goes through the calendar rather
    // than the raw time.
    setImpl( Calendar.MILLISECOND, 0 );
  }


  public static int getTimeDifference()
  {
    return timeDifference;
  }


  /**
   * Affects only instances that the no-argument constructor builds afterwards.
   */
  public static void setTimeDifference( int timeDifference )
  {
    FixDateTime.timeDifference = timeDifference;
  }


  public DateTime dateOnly()
  {
    // Returns a DateTime set to midnight of this instant's day.
    DateTime dateOnly = new DateTime( this );
    dateOnly.setMidnightImpl( false );
    return dateOnly;
  }
  
  
  /**
   * Does not refer to UTC or GMT.
   */
  public com.cyteto.v20.util.time.Time getTimeOnly()
  {
    // Reads through get, so a null date yields the current time of day.
    int hours = get( Calendar.HOUR_OF_DAY );
    int minutes = get( Calendar.MINUTE );
    int seconds = get( Calendar.SECOND );
    int millis = get( Calendar.MILLISECOND );
    return new com.cyteto.v20.util.time.Time( hours, minutes, seconds, millis );
  }
  
  
  protected void setTimeImpl( com.cyteto.v20.util.time.Time time )
  {
    // A time of 9:30 adds 34200000 ms to the day's midnight, and the long overload clears
    // calendar1.
    setTimeImpl( dateOnly().getTimeImpl().getTime() + time.getMilliSinceMidnight() );
  }
  
  
  public Date getTime()
  {
    return date;
  }
  
  
  public DateTimeBase comparable()
  {
    return this;
  }
}
