/*
 * Mutable holder pairing a job descriptor and a timer under its own name, which may differ from
 * the job's and the timer's names.
 */
package com.cyteto.v20.cron.base;

import com.cyteto.v20.cron.CronTimer;
import com.cyteto.v20.cron.JobDescriptor;
import com.cyteto.v20.cron.TimedCronJob;

public class SimpleTimedCronJob implements TimedCronJob
{

    private JobDescriptor job;
    private CronTimer timer;
    private String name;

    public SimpleTimedCronJob( String name, JobDescriptor job, CronTimer timer )
    {
        // The constructor goes through the plain setters, so it does no null checks or other
        // validation.
        setName( name );
        setJob( job );
        setTimer( timer );
    }

    public JobDescriptor getJob()
    {
        return job;
    }

    public void setJob( JobDescriptor job )
    {
        this.job = job;
    }

    public CronTimer getTimer()
    {
        return timer;
    }

    public void setTimer( CronTimer timer )
    {
        this.timer = timer;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }
}
