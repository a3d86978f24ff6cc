/*
 * Formats each number from a SimpleIdGenerator as epoch milliseconds in the default time zone
 * using FORMAT. newId locks because SimpleDateFormat is not thread-safe.
 */
package com.cyteto.v20.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Generates IDs looking like:
 *
 * [year]-[mo]-[dd]_[hh]-[mm]-[ss]_[ms]
 *
 * eg: 2345-12-31_23-59-59_999
 */
public class NiceIdGenerator {

  private SimpleIdGenerator longIdGenerator = new SimpleIdGenerator();

  private static String FORMAT = "yyyy-MM-dd_HH-mm-ss_SSS";

  private DateFormat dateFormat = new SimpleDateFormat( FORMAT );

  public synchronized String newId() {
    synchronized ( dateFormat ) {
      Date date = new Date( longIdGenerator.newId() );
      return dateFormat.format( date );
    }
  }
}
