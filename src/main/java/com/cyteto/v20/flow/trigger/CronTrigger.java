/*
 * Trigger driven by a cron expression. It wraps a cron job that only calls back into this trigger.
 * The constructor builds a job descriptor carrying this trigger, the flow context and an optional
 * condition, and pairs it with a timer made from the cron expression. Nothing runs until register
 * hands the timed job to the application's system cron job registry. When the job runs,
 * CronTriggerJob reads those three objects back and fires the trigger.
 */
package com.cyteto.v20.flow.trigger;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.cron.CronTimer;
import com.cyteto.v20.cron.JobDescriptor;
import com.cyteto.v20.cron.TimedCronJob;
import com.cyteto.v20.cron.base.SimpleCronTimer;
import com.cyteto.v20.cron.base.SimpleJobDescriptor;
import com.cyteto.v20.cron.base.SimpleTimedCronJob;
import com.cyteto.v20.cron.base.SystemCronJobRegistry;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Tap;

import java.util.Date;

/** Trigger which runs according to a cron
	* expression. The job, however, doesn't
	* do anything but call the trigger to fire. 
	*/
public class CronTrigger extends AbstractTrigger {

	private TimedCronJob timedCronJob;
	private Condition condition;

	public CronTrigger( Tap tap, FlowContext context,
			 			String jobName, String cronExpression,
						Condition condition ) {

		this( tap, context, jobName, cronExpression, condition, null, null );

	}

	public CronTrigger( Tap tap, FlowContext context, String jobName, 
						String cronExpression, Condition condition,
						Action beforeFire, Action afterFire ) {

		// The tap is passed as null here and set by activate at the end, after the job already
		// refers to this trigger.
		super( null, beforeFire, afterFire );
		this.condition = condition;

		JobDescriptor job = new SimpleJobDescriptor( jobName, CronTriggerJob.class );
		// These three keys, Trigger, FlowContext and Condition, are the ones CronTriggerJob reads
		// back from the job data.
		job.setContextObject( "Trigger", this );
		job.setContextObject( "FlowContext", context );
		job.setContextObject( "Condition", condition );

		// The timer is built from the job name, the cron expression and the current time.
		CronTimer timer = new SimpleCronTimer( jobName, 
							cronExpression, new Date(), null );

		timedCronJob = new SimpleTimedCronJob( jobName, job, timer );

		activate( tap );

	}

	/**
	 * Leaves the trigger without a tap and without actions. A tap is attached later through
	 * activate.
	 */
	public CronTrigger( FlowContext context, String jobName, 
			 			String cronExpression, Condition condition ) {

		this( (Tap) null, context, jobName, cronExpression, condition, null, null );

	}

	public TimedCronJob getTimedCronJob() {

		return timedCronJob;

	}

	public Condition getCondition() {

		return condition;

	}

	/**
	 * The timed job is handed to the registry only here. Constructing the trigger alone adds it
	 * nowhere.
	 */
	public void register( Application application ) {

		SystemCronJobRegistry systemCronJobRegistry = application
											.getComponentOfType( SystemCronJobRegistry.class );
		systemCronJobRegistry.add( getTimedCronJob() );

	}
}
