package com.cyteto.v20.util.text;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Allows leading 0's to be missing when parsing, as in "1109" or "211009".
 * "2902" is parsed as February 29 in the year of the context date, if one is
 * set. For output, a leading zero is dropped if existing.
 */
public class DatevDateFormat extends SimpleDateFormat {

  private static final long serialVersionUID = 1L;

  private int length;
  
  private Date contextDate;
  

  public DatevDateFormat( String pattern ) {
    super( pattern );
    // The pattern length is the target length for zero-padding input.
    length = pattern.length();
  }
  
  
  public void setContextDate( Date date ) {
    contextDate = date;
  }


  @Override
  public Date parse( String source, ParsePosition pos ) {
    final String input = source;
    // Pads on the left, so "1109" becomes "01109" with a pattern of length 5.
    for( ; source.length() < length; source = "0" + source );
    // Only the exact input "2902" gets this special case, and only when a context date is set.
    if( input.equals( "2902" ) && ( contextDate != null ) ) {
      Date temp = (Date) contextDate.clone();
      temp.setMonth( 1 );
      temp.setDate( 29 );
      pos.setIndex( input.length() );
      return temp;
    }
    return super.parse( source, pos );
  }
  
  
  @Override
  public StringBuffer format( Date date, StringBuffer toAppendTo,
      FieldPosition pos ) {
    int start = toAppendTo.length();
    StringBuffer result = super.format( date, toAppendTo, pos );
    // Drops a single leading zero, so "011009" is written as "11009".
    if( result.length() > start && result.charAt( start ) == '0' ) {
      result.deleteCharAt( start );
    }
    return result;
  }

}
