/*
 * A DateFormat that does all its work through the wrapped formats. The two-format constructors
 * leave format3 null, and the String constructors build each format as a SimpleDateFormat from its
 * pattern.
 */
package com.cyteto.v20.util.text;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats with the primary format and parses by trying the primary format
 * first, then the second and, if given, the third.
 */
public class CompoundDateFormat extends DateFormat {
  
  private static final long serialVersionUID = 1L;

  private DateFormat primary;

  private DateFormat format2;

  /**
   * Null unless a three-format constructor is used; parse checks for this.
   */
  private DateFormat format3;

  public CompoundDateFormat( DateFormat primary, DateFormat format2 ) {
    this.primary = primary;
    this.format2 = format2;
  }

  public CompoundDateFormat( String primary, String format2 ) {
    this.primary = new SimpleDateFormat( primary );
    this.format2 = new SimpleDateFormat( format2 );
  }

  public CompoundDateFormat( DateFormat primary, DateFormat format2, DateFormat format3 ) {
    this.primary = primary;
    this.format2 = format2;
    this.format3 = format3;
  }

  public CompoundDateFormat( String primary, String format2, String format3 ) {
    this.primary = new SimpleDateFormat( primary );
    this.format2 = new SimpleDateFormat( format2 );
    this.format3 = new SimpleDateFormat( format3 );
  }

  @Override
  public StringBuffer format( Date date, StringBuffer toAppendTo,
      FieldPosition fieldPosition ) {
    return primary.format( date, toAppendTo, fieldPosition );
  }

  @Override
  public Date parse( String source, ParsePosition pos ) {
    // All formats share the same ParsePosition. A failed SimpleDateFormat parse leaves its index
    // unchanged, so each fallback starts at the same offset.
    Date result = primary.parse( source, pos );
    if( result == null ) {
      result = format2.parse( source, pos );
    }
    if( result == null && format3 != null ) {
      result = format3.parse( source, pos );
    }
    // Null when every format fails, which DateFormat.parse(String) turns into a ParseException.
    return result;
  }

}
