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
        // A null start keeps the start of now set by super; a null end passes through unchanged.
        if( timer.getStartTime() != null )
            setStartTime( timer.getStartTime() );
        setEndTime( timer.getEndTime() );
    }

}
