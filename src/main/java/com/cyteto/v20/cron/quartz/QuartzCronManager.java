/*
 * Schedules the cron jobs of named registries on one Quartz scheduler obtained in the constructor.
 * addCronJobRegistry stores a registry by name and schedules its jobs at once; start schedules
 * every stored registry again and then starts the scheduler. add turns each TimedCronJob into a
 * QuartzJob with a cron or simple trigger, first dropping any trigger of the same name in
 * DEFAULT_GROUP. stop unschedules every DEFAULT_GROUP trigger but leaves the scheduler running.
 * dispose interrupts the running jobs and then shuts the scheduler down, waiting for the jobs to
 * finish.
 */
package com.cyteto.v20.cron.quartz;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.cron.CronException;
import com.cyteto.v20.cron.CronJobRegistry;
import com.cyteto.v20.cron.CronManager;
import com.cyteto.v20.cron.CronTimer;
import com.cyteto.v20.cron.JobDescriptor;
import com.cyteto.v20.cron.TimedCronJob;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.picocontainer.Disposable;
import org.picocontainer.Startable;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.DirectSchedulerFactory;
import org.quartz.impl.SchedulerRepository;

public class QuartzCronManager implements CronManager, Startable, Disposable {

	private static Logger logger = Logger.getLogger("bsm.cron");

	private Scheduler scheduler;
	/**
	 * Keyed by registry name; a second registry with a name already present is ignored.
	 */
	private Map<String, CronJobRegistry> jobRegistries;

	/**
	 * Creates a volatile scheduler with three threads.
	 */
	public QuartzCronManager() {
		jobRegistries = new HashMap<String, CronJobRegistry>();
		DirectSchedulerFactory factory = DirectSchedulerFactory.getInstance();
		try {
			// Builds a RAM-only scheduler with three worker threads, so at most three jobs run at
			// once; a failure here is only logged. A scheduler still bound from an earlier server in
			// this JVM (the restart after a table check) is taken over.
			if (SchedulerRepository.getInstance().lookup(DirectSchedulerFactory.DEFAULT_SCHEDULER_NAME) == null)
				factory.createVolatileSchduler(3);
			// If the scheduler cannot be created, the error is logged and this field stays null.
			scheduler = factory.getScheduler();
		} catch (SchedulerException e) {
			logger.error("Cannot create scheduler", e);
		}

	}

	public void add(TimedCronJob t)
		throws ParseException, CronException {
		JobDescriptor j = t.getJob();
		CronTimer ct = t.getTimer();
		Trigger trigger = null;
		// A timer with a cron expression gets a cron trigger; any other timer gets a simple
		// trigger.
		if (ct.hasCronExpression())
			trigger = new QuartzCronTrigger(ct);
		else
			trigger = new QuartzSimpleTrigger(ct);

		// Drops a trigger of the same name first, so scheduling the same timer again replaces it
		// rather than clashing with it; start relies on this when it schedules registries a second
		// time. Lookup and unschedule errors are ignored.
		try {
			Trigger existingTrigger =
				scheduler.getTrigger(trigger.getName(), "DEFAULT_GROUP");
			if (existingTrigger != null)
				scheduler.unscheduleJob(existingTrigger.getName(), "DEFAULT_GROUP");
		}
		catch (SchedulerException e1) {
		}

		try {
			// A scheduling failure reaches the caller as a CronException; addJobs logs it and
			// moves on.
			scheduler.scheduleJob(new QuartzJob(j), trigger);
		} catch (SchedulerException e) {
			throw new CronException("Cannot add job/timer", e);
		}
	}

	/**
	 * Gets the scheduler.
	 * @return Returns a Scheduler
	 */
	public Scheduler getScheduler() {
		return scheduler;
	}

	/**
	 * @see com.cyteto.v20.cron.CronManager#start()
	 */
	public void start() {
		// Jobs from registries added earlier are scheduled a second time here; the unschedule step
		// in add keeps them from being doubled.
		for(CronJobRegistry registry : jobRegistries.values()) {
			addJobs(registry);
		}
		try {
			scheduler.start();
		} catch (SchedulerException e) {
			logger.error("Cannot start scheduler",e);
		}
	}

	private void addJobs(CronJobRegistry registry) {
		// Each job is scheduled on its own, so one bad job is logged and does not stop the rest.
		Iterator<TimedCronJob> iter = registry.getTimedCronJobs().iterator();
		while (iter.hasNext()) {
			TimedCronJob j = iter.next();
			try {
				this.add(j);
			} catch (Exception e) {
				BsmLogger.logger.error("Error while scheduling cron job '" + j.getName() + "'", e);
			}
		}
	}

	/**
	 * @see com.cyteto.v20.cron.CronManager#stop()
	 */
	public void stop() {
		try {
			// Only triggers in DEFAULT_GROUP are removed; a failure on one trigger is logged and
			// the loop goes on with the next.
			String[] triggerNames = scheduler.getTriggerNames("DEFAULT_GROUP");
			for (int i = 0; i < triggerNames.length; i++) {
				try {
					scheduler.unscheduleJob(triggerNames[i], "DEFAULT_GROUP");
				} catch (SchedulerException e) {
				  logger.error("Cannot stop cron trigger '" + triggerNames[i] + "'", e);
				}
			}
		} catch (SchedulerException e) {
		  logger.error("Cannot stop scheduler", e);
		}
	}

	/**
	 * @see com.cyteto.v20.cron.CronManager#reload()
	 */
	public void reload() {
	}

	/**
	 * @see org.picocontainer.Disposable#dispose()
	 */
	public void dispose() {
	  try {
      // Asks each running job to stop before shutdown(true), which waits for running jobs to
      // complete.
      List<JobExecutionContext> executionContexts = scheduler.getCurrentlyExecutingJobs();
      for(JobExecutionContext context : executionContexts) {
        logger.info("Interrupting job: " + context.getJobDetail().getName());
        scheduler.interrupt(context.getJobDetail().getName(), context.getJobDetail().getGroup());
      }
    } catch (SchedulerException e) {
      logger.error("Error interrupting jobs", e);
    }
    try {
      scheduler.shutdown(true);
    } catch (SchedulerException e) {
      logger.error("Cannot stop scheduler", e);
    }
	}

  public void addCronJobRegistry(CronJobRegistry cronJobRegistry) {
    // The name check keeps a registry's jobs from being scheduled twice by this method.
    if(!jobRegistries.containsKey(cronJobRegistry.getName())) {
      jobRegistries.put(cronJobRegistry.getName(), cronJobRegistry);
      addJobs(cronJobRegistry);
    }
  }

  public static QuartzCronManager getInstance() {
    // Looked up in the server's component container rather than held in a static field.
    return Server.getServer().getComponentOfType(QuartzCronManager.class);
  }

  public void shutdown() {
    try {
      // Shuts down without waiting for running jobs; any error is ignored.
      scheduler.shutdown();
    } catch(SchedulerException ex) {
    }
  }

}
