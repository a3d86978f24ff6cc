/*
 * Holds timer settings in one of two modes, fixed by the constructor used: a cron expression, or a
 * repeat count and interval. Both modes set the name and the start and end times.
 */
package com.cyteto.v20.cron.base;

import com.cyteto.v20.cron.CronTimer;

import java.util.Date;

public class SimpleCronTimer implements CronTimer
{

    private String name;
    private String cronExpression;
    /**
     * Set by the constructor chosen, not by whether cronExpression is null.
     */
    private boolean hasCronExpression;
    private Date startTime;
    private Date endTime;
    /**
     * Both repeat fields stay 0 in cron mode, and cronExpression stays null in repeat mode.
     */
    private int repeatCount = 0;
    private long repeatInterval = 0;

    public SimpleCronTimer( String name, String cronExpression, Date startTime, Date endTime )
    {
        this.name = name;
        this.cronExpression = cronExpression;
        this.startTime = startTime;
        this.endTime = endTime;
        hasCronExpression = true;
    }

    /**
     * Repeat mode: hasCronExpression is false here, so getCronExpression returns null.
     */
    public SimpleCronTimer( String name, int repeatCount, long repeatInterval, Date startTime, Date endTime )
    {
        this.name = name;
        this.repeatCount = repeatCount;
        this.repeatInterval = repeatInterval;
        this.startTime = startTime;
        this.endTime = endTime;
        hasCronExpression = false;
    }


    public boolean hasCronExpression()
    {
        return hasCronExpression;
    }

    public String getCronExpression()
    {
        return cronExpression;
    }

    public String getName()
    {
        return name;
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public Date getEndTime()
    {
        return endTime;
    }

    public int getRepeatCount()
    {
        return repeatCount;
    }

    public long getRepeatInterval()
    {
        return repeatInterval;
    }

}
