/*
 * Runs background work on the shared server. Quartz cron jobs release permits on a static
 * semaphore, which the tests count with timed acquires. A BsmUserTask added to the Queue must run
 * exactly once.
 */
package com.cyteto.v20.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.RunningServer;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.background.task.BsmUserTask;
import com.cyteto.v20.background.task.PresentResultAction;
import com.cyteto.v20.cron.CronManager;
import com.cyteto.v20.cron.base.AbstractCronJob;
import com.cyteto.v20.cron.base.SimpleCronTimer;
import com.cyteto.v20.cron.base.SimpleJobDescriptor;
import com.cyteto.v20.cron.base.SimpleTimedCronJob;
import com.cyteto.v20.cron.quartz.QuartzCronManager;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.quartz.JobExecutionContext;

/**
 * A cron job with a one-shot timer and a background task each run once on the started server.
 */
public class BackgroundJobTest {

	/**
	 * Starts with no permits. Each run of OnceJob adds one permit, and both cron tests acquire
	 * from this semaphore.
	 */
	static Semaphore cronRuns = new Semaphore( 0 );

	/**
	 * Quartz is given the class, not an instance, so the job must be public, static and
	 * constructible without arguments.
	 */
	public static class OnceJob extends AbstractCronJob {
		@Override
		protected void executeImpl( JobExecutionContext context ) {
			cronRuns.release();
		}
	}


	@Test
	public void cronJobRunsOnce() throws Exception {
		Server server = RunningServer.start();
		// The nanoTime suffix keeps job names unique within the scheduler.
		String name = "JobTest" + System.nanoTime();
		( (QuartzCronManager)server.getComponentOfType( CronManager.class ) ).add( new SimpleTimedCronJob(
			name, new SimpleJobDescriptor( name, OnceJob.class ), new SimpleCronTimer( name, 0, 1000, new Date(), null ) ) );
		// The first run must come within 30 seconds.
		assertTrue( cronRuns.tryAcquire( 30, TimeUnit.SECONDS ) );
		// No second permit within three more seconds shows the job ran only once.
		assertFalse( cronRuns.tryAcquire( 3, TimeUnit.SECONDS ) );
	}


	@Test
	public void cronJobsWithoutStartTimeAreScheduled() throws Exception {
		QuartzCronManager cron = (QuartzCronManager)RunningServer.start().getComponentOfType( CronManager.class );
		String name = "JobTest" + System.nanoTime();
		// This timer's cron expression fires only in 2099, so it cannot run during the test. Its
		// start time is null.
		cron.add( new SimpleTimedCronJob( name, new SimpleJobDescriptor( name, OnceJob.class ),
			new SimpleCronTimer( name, "0 0 0 1 1 ? 2099", null, null ) ) );
		cron.add( new SimpleTimedCronJob( name + "Once", new SimpleJobDescriptor( name + "Once", OnceJob.class ),
			new SimpleCronTimer( name + "Once", 0, 1000, null, null ) ) );
		// The trigger must exist under the job name in DEFAULT_GROUP even without a start time.
		assertNotNull( cron.getScheduler().getTrigger( name, "DEFAULT_GROUP" ) );
		// The second job also has a null start time, and its run must release a permit.
		assertTrue( cronRuns.tryAcquire( 30, TimeUnit.SECONDS ) );
	}


	@Test
	public void backgroundTaskRunsOnceAsTheUser() throws Exception {
		RunningServer.start();
		AtomicInteger runs = new AtomicInteger();
		BsmUserTask task = new BsmUserTask() {
			@Override
			public PresentResultAction call() {
				runs.incrementAndGet();
				// The result describes the finished task. The test itself only needs the run
				// counter.
				return new SimplePresentResultAction( new LocalizedString( null, "done" ) );
			}
			@Override
			public LocalizeableObject describe() {
				return new LocalizedString( null, "Job test" );
			}
		};
		// addTask must return a result.
		assertNotNull( Queue.getInstance().addTask( task, new Execution(), User.SUPERUSER, "0", "jobtest", 30000 ) );
		// The counter must already be 1 when addTask returns.
		assertEquals( 1, runs.get() );
	}

}
