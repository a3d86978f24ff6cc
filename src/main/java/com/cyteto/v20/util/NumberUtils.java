/*
 * Formats and parses integers and decimals through two shared DecimalFormat instances.
 * DecimalFormat is not thread-safe, so every method that touches them is static synchronized and
 * runs under the class lock. standardIntFormat and standardNumberFormat return a new instance on
 * each call.
 */
package com.cyteto.v20.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class NumberUtils {

  /**
   * Standard Int Format Pattern: "####"
   */
  private static final String STANDARD_INT_FORMAT_PATTERN = "####";

  /**
   * Standard Number Format Pattern: "####.######"
   */
  private static final String STANDARD_NUMBER_FORMAT_PATTERN = "####.######";

  /**
   * Internal integer formatter
   *
   * This is thread-safe,
   * since this is an internal formatter.
   * Do not change it!
   */
  private final static NumberFormat internalIntFormatter =  standardIntFormat();

  /**
   * Internal number formatter
   *
   * This is thread-safe,
   * since this is an internal formatter.
   * Do not change it!
   */
  private final static NumberFormat internalNumberFormatter =  standardNumberFormat();

  public static NumberFormat standardIntFormat() {
    return new DecimalFormat( STANDARD_INT_FORMAT_PATTERN );
  }

  public synchronized static String formatInt( Integer number ) {
    return formatInt( number.intValue() );
  }

  public synchronized static String formatInt( Long number ) {
    return formatInt( number.longValue() );
  }

  public synchronized static String formatInt( int number ) {
    return internalIntFormatter.format( number );
  }

  public synchronized static String formatInt( long number ) {
    return internalIntFormatter.format( number );
  }

  /**
   * NumberFormat.parse reads from the start and ignores trailing text, so "12abc" gives 12.
   */
  public synchronized static Number parseInt( String text ) throws ParseException {
    return internalIntFormatter.parse( text );
  }

  public static NumberFormat standardNumberFormat() {
    return new DecimalFormat( STANDARD_NUMBER_FORMAT_PATTERN );
  }

  public synchronized static String formatNumber( Number number ) {
    return formatNumber( number.doubleValue() );
  }

  /**
   * Prints up to six fraction digits with trailing zeros dropped, so 3.14159265 gives "3.141593"
   * and 2.0 gives "2".
   */
  public synchronized static String formatNumber( double number ) {
    return internalNumberFormatter.format( number );
  }

  public synchronized static Number parseNumber( String text ) throws ParseException {
    return internalNumberFormatter.parse( text );
  }

  public static int roundInt( int number, int roundTo ) {
    // The cast truncates toward zero after adding 0.5. For example, 17 / 5 = 3.4, plus 0.5 is 3.9,
    // cast to 3, times 5 gives 15. But -7 / 5 = -1.4, plus 0.5 is -0.9, which casts to 0 and gives
    // 0.
    return ( int ) ( number / ( double ) roundTo + 0.5 ) * roundTo;
  }
}
