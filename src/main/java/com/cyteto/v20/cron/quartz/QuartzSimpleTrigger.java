package com.cyteto.v20.cron.quartz;

import com.cyteto.v20.cron.CronTimer;

import java.util.Date;

import org.quartz.SimpleTrigger;

public class QuartzSimpleTrigger extends SimpleTrigger
{

    private static final String DEFAULT_GROUP = "DEFAULT_GROUP";

    public QuartzSimpleTrigger( CronTimer timer )
    {
        // A repeat count of zero fires once at start time; a null start time means now.
        super( timer.getName(),
                DEFAULT_GROUP,
                timer.getStartTime() != null ? timer.getStartTime() : new Date(),
                timer.getEndTime(),
                timer.getRepeatCount(),
                timer.getRepeatInterval() );
    }

}
