/*
 * Converts date and time objects to and from strings in three fixed patterns, in one direction
 * chosen at construction. With the flag set, convert goes to toXml, which pulls a Date out of a
 * Date, PureDate, DateTime or Time and formats it. Otherwise fromXml parses a String and wraps the
 * result in the target type. In both directions getFormat picks the pattern from the target type:
 * date and time for Date, date only for PureDate, hours and minutes for Time. The three
 * SimpleDateFormat fields belong to the instance and are reused by every call.
 */
package com.cyteto.v20.bean.converter;

import com.cyteto.v20.J;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

public class XmlDateTimeConverter implements Converter {

  public static final String DATE_FORMAT = "yyyy-MM-dd";

  public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

  public static final String TIME_FORMAT = "HH:mm";

  private SimpleDateFormat dateFormat = new SimpleDateFormat( DATE_FORMAT );

  private SimpleDateFormat dateTimeFormat = new SimpleDateFormat( DATETIME_FORMAT );
  private SimpleDateFormat timeFormat = new SimpleDateFormat( TIME_FORMAT );

  private boolean toJson;

  public XmlDateTimeConverter( boolean toJson ) {

    this.toJson = toJson;

  }

  @Override
  public Object convert( Class type, Object value ) {

    if ( J.isNull( value ) ) { return null; }

    // When toJson is set, values are formatted into strings; otherwise strings are parsed into
    // objects.
    if ( this.toJson ) { return toXml( type, value ); }

    return fromXml( type, value );

  }

  private Object fromXml( Class type, Object value ) {

    Class<? extends Object> sourceType = value.getClass();

    // This check runs before getFormat, so a value whose class equals the target passes through
    // even when that target is not one getFormat supports.
    if ( sourceType.equals( type ) ) return value;

    // getFormat throws for any target other than Date, PureDate or Time, and it runs before the
    // source is checked to be a String.
    DateFormat format = getFormat( type );

    if ( sourceType == String.class ) {
      try {
        // With a Time target only hours and minutes are parsed, so the resulting Date falls on the
        // epoch day in the default time zone.
        Date date = format.parse( (String)value );
        return createTarget( date, type );
      } catch ( ParseException ex ) {
        throw new ConversionException( ex );
      }
    }

    throw new ConversionException( "Source type " + sourceType
        + " not supported for target type " + type );

  }

  private Object createTarget( Date date, Class<?> type ) {

    if ( type == Date.class ) return date;

    if ( type == PureDate.class ) return new PureDate( date );

    if ( type == Time.class ) return new Time( date );

    throw new ConversionException( "Target type " + type + " not supported" );

  }

  private Object toXml( Class type, Object value ) {

    Class<? extends Object> sourceType = value.getClass();

    // getDate returns null for an unsupported source, but getFormat runs first, so an unsupported
    // target reports its own error before the source is checked.
    Date date = getDate( value, sourceType );
    DateFormat format = getFormat( type );

    if ( date != null ) {

      return format.format( date );

    } else {

      throw new ConversionException( "Source type " + sourceType
          + " not supported for target type " + type );

    }

  }

  /**
   * Classes are matched by exact equality, so a subclass of a supported type gets null here.
   */
  private Date getDate( Object value, Class<? extends Object> sourceType ) {

    if ( sourceType == Date.class ) return (Date)value;

    if ( sourceType == PureDate.class ) { return ( (PureDate)value ).getDate(); }

    if ( sourceType == DateTime.class ) { return ( (DateTime)value ).getTime(); }

    if ( sourceType == Time.class ) {
      // A Time has no day of its own, so it is placed on the DateTime built from 0L to get a full
      // Date.
      return ( (Time)value ).createDate( new DateTime( 0L ) );
    }

    return null;

  }

  private DateFormat getFormat( Class<?> type ) {

    if ( type == Date.class ) return this.dateTimeFormat;

    if ( type == PureDate.class ) return this.dateFormat;

    if ( type == Time.class ) return this.timeFormat;

    throw new ConversionException( "Target type " + type + " not supported" );

  }

}
