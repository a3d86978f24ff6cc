/*
 * Pairs a job descriptor with the timer that schedules it, under a name.
 */
package com.cyteto.v20.cron;

public interface TimedCronJob
{

    JobDescriptor getJob();

    CronTimer getTimer();
    
    String getName();
}
