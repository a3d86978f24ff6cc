/*
 * Named source of timed jobs, each pairing a job with its timer.
 */
package com.cyteto.v20.cron;

import java.util.Collection;

public interface CronJobRegistry
{

    String getName();

    Collection<TimedCronJob> getTimedCronJobs();
    
}
