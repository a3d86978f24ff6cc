/*
 * Marker type for scheduled jobs that are both Quartz interruptable and stateful.
 */
package com.cyteto.v20.cron;

import org.quartz.InterruptableJob;
import org.quartz.StatefulJob;

public interface CronJob extends InterruptableJob, StatefulJob
{
}
