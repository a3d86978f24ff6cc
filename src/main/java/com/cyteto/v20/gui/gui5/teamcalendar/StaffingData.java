package com.cyteto.v20.gui.gui5.teamcalendar;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.DateTime;

/**
 * StaffingData
 * 
 */
public interface StaffingData
{


   DateTime getDate();


   DocumentLink getEmployee();


   /**
    * The job the employee works for at this date.
    */
   DocumentLink getJob();


   /**
    * Boxed, so the value may be null when no working time is recorded for this date.
    */
   Double getWorkingTime();


   /**
    * Boxed like the working time; null means no planned time is known.
    */
   Double getPlannedTime();

}
