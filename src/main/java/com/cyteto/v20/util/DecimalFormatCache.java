package com.cyteto.v20.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

/**

 Cache for DecimalFormat instances. The "cache" never deletes any entries.

 */
public class DecimalFormatCache extends HashMap {

  /**
   * The key is format plus locale string, so a null locale and the default symbols share the
   * format key alone.
   */
  public DecimalFormat getFormat( String format, Locale locale ) {

    // 1. Look up if there is an existing DecimalFormat within
    //    this HashMap.
    // 2. If there is none, create a new DecimalFormat instance
    //    and put it under the key into the HashMap.

    String key = format;

    // Add locale to the key:
    if( locale != null ) key += locale.toString();

    // Unsynchronized HashMap, and the cached DecimalFormat instances are shared by all callers.
    DecimalFormat f = (DecimalFormat) get( key );
    if( f == null ) {
      if( locale != null ) {
        f = new DecimalFormat( format, DecimalFormatSymbols.getInstance( locale ) );
      } else {
        f = new DecimalFormat( format );
      }

      put( key, f );
    }

    return f;
  }
}
