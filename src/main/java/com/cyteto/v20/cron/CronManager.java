/*
 * Server component that starts the Quartz scheduler, exposes it, and accepts registries of timed
 * jobs.
 */
package com.cyteto.v20.cron;

import com.cyteto.v20.application.components.ServerComponent;

import org.quartz.Scheduler;

public interface CronManager extends ServerComponent
{

    void start() throws CronException;

    Scheduler getScheduler();

    void addCronJobRegistry( CronJobRegistry cronJobRegistry );

}
