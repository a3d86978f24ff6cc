/*
 * Declares access to the current time and date, an adjustable time difference and the calendar
 * week.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.util.DateTime;

public interface LocalTime
  {

  DateTime now();
  
  DateTime today();
    
  int getTimeDifference();
  
  void setTimeDifference( int timeDifference );
  
  int getCalendarWeek();
  
  }
