package com.cyteto.v20.util;

import com.cyteto.v20.J;

import java.text.DecimalFormat;

/**
 * Measures wall-clock time from construction or the last start call, and stop formats it in the
 * largest fitting unit.
 */
public class StopWatch {
  
  private long startTime;
  private String operationName;
  private boolean showMillis;
  private int precision;

  private long duration;
  

  public StopWatch( String operationName ) {
    this( operationName, false, 1 );
  }
  
  
  public StopWatch( String operationName, boolean showMillis, int precision ) {
    this.operationName = operationName;
    this.showMillis = showMillis;
    this.precision = precision;
    start();
  }
  
  
  public String start() {
    startTime = System.currentTimeMillis();
    return "Started:  " + ( operationName == null ? "" : operationName );
  }
  
  
  public String stop() {
    // startTime is not reset, so repeated stops keep measuring from the same start.
    duration = System.currentTimeMillis() - startTime;
    String message = J.isEmpty( operationName ) ? "" : "Finished: " + operationName + " after ";
    // showMillis skips unit scaling and decimal formatting.
    if( showMillis ) { 
      return message + duration + "ms";
    }
    float seconds = ( (float)duration / 1000 );
    // The decimal part of the pattern is built from precision.
    DecimalFormat format = new DecimalFormat( "####0." + StringUtils.repeat( "0", precision ) );

    // Example: 90500 ms is 90.5 s, which is not under 60, so it is shown as about 1.51 min.
    if( seconds < 60 ) {
      return message + format.format(seconds) + "s";
    }
    float minutes = seconds / 60;
    if( minutes < 60 ) {
      return message + format.format(minutes) + " min";
    }
    float hours = minutes / 60;
    // Hours are kept up to 72, so 50 hours stays in hours and only longer spans switch to days.
    if( hours < 72 ) {
      return message + format.format(hours) + "h";
    }
    float days = hours / 24;
    return message + format.format(days) + " days";
  }


  public long getDuration() {
    return duration;
  }
  
  
}
