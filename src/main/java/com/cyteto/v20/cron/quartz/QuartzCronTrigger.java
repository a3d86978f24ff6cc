package com.cyteto.v20.cron.quartz;

import com.cyteto.v20.cron.CronTimer;

import java.text.ParseException;

import org.quartz.CronTrigger;

public class QuartzCronTrigger extends CronTrigger
{

    public static final String DEFAULT_GROUP = "DEFAULT_GROUP";

    public QuartzCronTrigger( CronTimer timer ) throws ParseException
    {
        // Throws ParseException for an invalid cron expression.
        super( timer.getName(), DEFAULT_GROUP, timer.getCronExpression() );
        // Null start or end from the timer passes through unchanged.
        setStartTime( timer.getStartTime() );
        setEndTime( timer.getEndTime() );
    }

}
