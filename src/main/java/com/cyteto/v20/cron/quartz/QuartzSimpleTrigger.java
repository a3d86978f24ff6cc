package com.cyteto.v20.cron.quartz;

import com.cyteto.v20.cron.CronTimer;

import org.quartz.SimpleTrigger;

public class QuartzSimpleTrigger extends SimpleTrigger
{

    private static final String DEFAULT_GROUP = "DEFAULT_GROUP";

    public QuartzSimpleTrigger( CronTimer timer )
    {
        // A repeat count of zero fires once at start time.
        super( timer.getName(),
                DEFAULT_GROUP,
                timer.getStartTime(),
                timer.getEndTime(),
                timer.getRepeatCount(),
                timer.getRepeatInterval() );
    }

}
