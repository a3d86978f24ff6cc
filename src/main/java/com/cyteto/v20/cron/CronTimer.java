/*
 * When a job fires: by cron expression, or by repeat count and interval, within start and end
 * times.
 */
package com.cyteto.v20.cron;

import java.util.Date;

public interface CronTimer
{

    boolean hasCronExpression();
    
    String getCronExpression();

    String getName();

    Date getStartTime();

    Date getEndTime();

    int getRepeatCount();

    long getRepeatInterval();

}
