package com.cyteto.v20.collab.icalendar;

import java.util.Date;

import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.property.Duration;

public class IcalUtils {

    /**
     * @return length of the duration in milliseconds, counted from start; 0 if there is no duration
     */
    public static long getMillis( Date start, Duration duration ) {
        long millis;
        if ( duration == null ) {
            millis = 0;
        } else {
            Dur d = duration.getDuration();
            Date end = d.getTime( start );
            millis = end.getTime() - start.getTime();
        }
        return millis;
    }

}
