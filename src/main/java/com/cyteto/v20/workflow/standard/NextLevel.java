/*
 * Condition that moves the workflow to the next ballot round when one is configured: from level 1
 * to 2 if the second round has ballots, and from 2 to 3 if the third does. On a move it stores the
 * new level, runs the init actions for it, deletes the old ballots, creates the new ones and
 * passes. At any other level it does nothing and fails.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.functions.AbstractCondition;
import com.cyteto.v20.workflow.osworkflow.functions.DeleteBallots;
import com.opensymphony.workflow.WorkflowException;

/**
 * If second or third level configured, switch to it.
 */
public class NextLevel
		extends AbstractCondition
		implements WorkflowStandards {

	@Override
	public boolean passesCondition( ContextData ctx ) throws WorkflowException {
		int level = ctx.unpersist( "level" ).intValue();
		boolean moveToNext = false;
		WorkflowConfig workflowConfig = ctx.getWorkflowConfig();
		if( level == 1 ) {
			moveToNext = workflowConfig.getBallots2() != null
					&& workflowConfig.getBallots2().size() > 0;
		}
		else if( level == 2 ) {
			moveToNext = workflowConfig.getBallots3() != null
					&& workflowConfig.getBallots3().size() > 0;
		}
		if( moveToNext ) {
			// The level is stored before initActions and ballot creation, which both receive the
			// incremented value.
			ctx.persist( "level", new Value( ++level ) );
			ctx.getWorkflowClass().initActions( ctx, level );
			new DeleteBallots().execute( ctx );
			BallotsAndMail.create( level, ctx );
		}
		return moveToNext;
	}

}
