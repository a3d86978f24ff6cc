/*
 * Starts a workflow. It stores the values later steps read: a passed argument, two workflow
 * variables, level 1, the initiator's id and client, and the start time. It then runs the workflow
 * class's init actions for level 1 and creates the level-1 ballots. Init notifications and an
 * optional log entry follow only when ballot creation reports success and the workflow still
 * exists. Failures there are only logged, while the application's WorkflowException is rethrown as
 * the OSWorkflow one.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.functions.AbstractFunction;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

/**
 * The implementation of the "Init" function as implemented by the BusinesSphere
 * Manager v2.
 */
public class Init
		extends AbstractFunction
		implements WorkflowStandards, FunctionProvider {

	@Override
	public void execute( ContextData ctx ) throws WorkflowException {
		try {
			// post_vote_action is taken from the function's arguments, and the two comment values
			// from the workflow variables.
			ctx.persistArg( "post_vote_action" );
			ctx.persistVar( "init_comment" );
			ctx.persistVar( "comments" );
			int level;
			// level is assigned inline so that the same value 1 goes to storage and to initActions
			// below.
			ctx.persist( "level", new Value( level = 1 ) );
			WorkflowUser initiator = ctx.getContext().getCallingUser();
			WorkflowConfig workflowConfig = ctx.getWorkflowConfig();
			Integer initiatorId = initiator.getId();
			ctx.persist( "initiator", new Value( initiatorId.intValue() ) );
			ctx.persist( "client_id", new Value( initiator.getClientId() ) );
			// The start time is the application's local time, not the system clock.
			DateTime now = ctx.getApplication().getLocalTime().now();
			ctx.persist( "initiation_date", new Value( now ) );
			ctx.getWorkflowClass().initActions( ctx, level );
			// Only notify if the ballots were created and the workflow
			// still exists.
			if( BallotsAndMail.create( level, ctx )
					&& WorkflowContainer.getInstance().checkWorkflowStillExisting(
					ctx.getWorkflowId() ) ) {
				try {
					BallotsAndMail.sendInitNotifications( ctx,
							workflowConfig.getNotificationsOnInit(),
							ctx.getApplication().getCaption(
									"Workflow", "Application" ) );
				}
				catch( Exception e ) {
					BsmLogger.logger.error( "Error while notifying", e );
				}
				// The log entry is nested in the notification branch, so it is skipped whenever no
				// ballots were created.
				if( workflowConfig.getLogOnInit() ) {
					try {
						String type = "apply", description = "";
						// The init comment takes precedence, the plain comment is the fallback,
						// and an empty string is logged if neither exists.
						Value comment = ctx.unpersist( "init_comment" );
						if( comment == null ) {
							comment = ctx.unpersist( "comment" );
						}
						BallotsAndMail.workflowLogEntry( type,
								description,
								comment == null ? "" : comment.stringValue(),
								ctx );
					}
					catch( Exception e ) {
						BsmLogger.logger.error( "Error while notifying", e );
					}
				}
			}
		}
		catch( com.cyteto.v20.workflow.WorkflowException e ) {
			throw new WorkflowException( e );
		}
	}

}
