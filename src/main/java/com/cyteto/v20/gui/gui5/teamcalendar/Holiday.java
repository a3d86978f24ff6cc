package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.v20.util.DateTime;

/**
 * Holiday
 * 
 */
public interface Holiday
{


   DateTime getDate();


   /**
    * Display text of the holiday, copied unchanged into the serialized holiday entries of the team
    * calendar.
    */
   String getText();


   /**
    * Is this a half-day holiday?
    */
   boolean getHalf();

}
