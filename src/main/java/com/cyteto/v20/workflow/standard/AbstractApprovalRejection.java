/*
 * Ends a workflow as approved or rejected. The subclass passes a flag, and the matching
 * workflow-class actions run. If standard notifications are enabled in the context, the configured
 * groups are then notified and an optional log entry is written. Failures in notifying or logging
 * are only logged, so they do not stop the termination, and the workflow cleanup in the finally
 * block runs even when the actions throw.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.functions.AbstractFunction;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;

/**
 * Common stuff of Approval and Rejection.
 */
public abstract class AbstractApprovalRejection
		extends AbstractFunction
		implements WorkflowStandards {
	
	
	/**
	 * Called by overrides.
	 * @param approval If true, this method will cause the workflow to be
	 *                 "terminated" as approved. Otherwise rejected.
	 */
	protected void execute( ContextData ctx,
			boolean approval ) throws WorkflowException {
		try {
			final WorkflowConfig workflowConfig = ctx.getWorkflowConfig();
			Collection<WorkflowGroup> notifications;
			// The flag picks both the workflow-class actions and the notification groups, so
			// approval never mixes with rejection groups.
			if( approval ) {
				ctx.getWorkflowClass().approvalActions( ctx );
				notifications = workflowConfig.getNotificationsOnApproval();
			}
			else {
				ctx.getWorkflowClass().rejectionActions( ctx );
				notifications = workflowConfig.getNotificationsOnRejection();
			}
			if( ctx.getStandardApprovalRejectionNotifications() ) {
				try {
					BallotsAndMail.sendApprovalRejectionNotifications( ctx,
							notifications, approval );
				}
				catch( Exception e ) {
					BsmLogger.logger.error( "Error while notifying", e );
				}
				// Logging sits inside the notification switch, so with standard notifications off
				// no log entry is written even when logging on approval or rejection is
				// configured.
				if( approval && workflowConfig.getLogOnApproval() ||
						!approval && workflowConfig.getLogOnRejection() ) {
					try {
						String type = approval ? "approve" : "reject";
						String description = "";
						// The comment comes from this call's transient vars, not from persisted
						// data; a missing comment is logged as an empty string.
						String comment =
								(String)ctx.getTransientVars().get( "comment" );
						if( comment == null ) {
							comment = "";
						}
						BallotsAndMail.workflowLogEntry( type,
								description, comment, ctx );
					}
					catch( Exception e ) {
						BsmLogger.logger.error( "Error while notifying", e );
					}
				}
			}
		}
		finally {
			OsWorkflowUtils.cleanupWorkflow( ctx );
		}
	}
	
}
