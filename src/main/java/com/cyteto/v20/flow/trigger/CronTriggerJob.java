/*
 * Cron job body for CronTrigger. It reads the trigger, flow context and optional condition from
 * the job data. If a condition is present, it is evaluated, and the trigger fires only when the
 * result is True. The application's transaction is ended both before and after this work.
 */
package com.cyteto.v20.flow.trigger;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.cron.base.AbstractCronJob;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Trigger;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/** A cron job that merely calls the trigger 
	* when invoked. 
	*/
public class CronTriggerJob extends AbstractCronJob {

	@Override
	protected void executeImpl( JobExecutionContext context ) 
						throws JobExecutionException {

		Trigger trigger = (Trigger) context.getJobDetail().getJobDataMap().get( "Trigger" );
		FlowContext flowContext = (FlowContext) context.getJobDetail().getJobDataMap().get( "FlowContext" );

		Application application = flowContext.getApplication();
		
		// Ending the transaction here and again in finally brackets each run with transaction
		// ends, even when fire throws.
		if( application != null ) application.endTransaction();

		try {

			boolean execute = true;

			Condition condition = (Condition) context.getJobDetail().getJobDataMap().get( "Condition" );

			if( condition != null ) {

				ConditionContext conditionContext = new SimpleContext( flowContext.getApplication(), null, null );
				// Any result other than True skips firing for this run. With no condition stored,
				// the trigger fires on every run.
				if( condition.evaluate( conditionContext, ShowMessage.If.True ).getResult() 
					!= ConditionResult.Type.True ) {

					execute = false;

				}
	
			}
	
			if( execute ) trigger.fire( flowContext );
	
		} finally {

			if( application != null ) application.endTransaction();

		}
	
	}
}
