/*
 * Gives the current time and date shifted by a minute offset that starts at zero and is set
 * through setTimeDifference; today and getCalendarWeek both build on now.
 */
package com.cyteto.v20.application.impl;

import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.util.DateTime;

import java.io.Serializable;
import java.util.Calendar;

public class SimpleLocalTime implements LocalTime, ApplicationComponent,
      Serializable
{

   private static final long serialVersionUID = 1L;

   /**
    * Offset in minutes, may be negative; for example -90 makes now report one and a half hours
    * earlier.
    */
   private int timeDifference;

   public SimpleLocalTime()
   {
      timeDifference = 0;
   }

   public DateTime now()
   {
      DateTime now = new DateTime();
      if ( timeDifference != 0 )
      {
         // Calendar.MINUTE is applied with the stored difference as its amount; zero skips the call.
         now.add( Calendar.MINUTE, timeDifference );
      }
      return now;
   }

   public DateTime today()
   {
      // dateOnly is applied after the shift, so an offset can move the date across midnight.
      return now().dateOnly();
   }

   public int getTimeDifference()
   {
      return timeDifference;
   }

   public void setTimeDifference( int timeDifference )
   {
      this.timeDifference = timeDifference;

   }

   public int getCalendarWeek()
   {
      // 3: week of year
      return now().get( Calendar.WEEK_OF_YEAR );
   }

}
