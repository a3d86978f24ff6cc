/*
 * Condition that applies the rejection action configured for the current level. ForwardOneRound
 * moves on like NextLevel when the next round has ballots. BackOneRound and BackToFirstRound step
 * back, store the level, delete the ballots and create new ones for that level. Reject leaves
 * everything unchanged and fails.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.ActionOnRejection;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.functions.AbstractCondition;
import com.cyteto.v20.workflow.osworkflow.functions.DeleteBallots;
import com.opensymphony.workflow.WorkflowException;

/**
 * Check whether ballots on level n got rejected, in which case
 * we switch to another level as configured for rejection.
 */
public class PrevLevel
		extends AbstractCondition
		implements WorkflowStandards {

	@Override
	public boolean passesCondition( ContextData ctx ) throws WorkflowException {
		int level = ctx.unpersist( "level" ).intValue();
		// Reject is the default when a level has no action configured or lies outside 1 to 3.
		ActionOnRejection.Action actionOnRejection =
				ActionOnRejection.Action.Reject;
		WorkflowConfig workflowConfig = ctx.getWorkflowConfig();
		if( level == 1 ) {
			if( workflowConfig.getActionOnRejection1() != null) {
				actionOnRejection = workflowConfig.getActionOnRejection1();
			}
		}
		else if( level == 2 ) {
			if( workflowConfig.getActionOnRejection2() != null ) {
				actionOnRejection = workflowConfig.getActionOnRejection2();
			}
		}
		else if( level == 3 ) {
			if( workflowConfig.getActionOnRejection3() != null ) {
				actionOnRejection = workflowConfig.getActionOnRejection3();
			}
		}
		boolean forward = actionOnRejection != null
				&& actionOnRejection == ActionOnRejection.Action.ForwardOneRound;
		boolean back = actionOnRejection != null
				&& ( actionOnRejection == ActionOnRejection.Action.BackOneRound ||
						actionOnRejection == ActionOnRejection.Action.BackToFirstRound );
		if( forward ) {
			boolean moveToNext = false;
			// As in NextLevel, only levels 1 and 2 can move forward, and only to a round with
			// ballots.
			if( level == 1 ) {
				moveToNext = workflowConfig.getBallots2() != null
						&& workflowConfig.getBallots2().size() > 0;
			}
			else if( level == 2 ) {
				moveToNext = workflowConfig.getBallots3() != null
						&& workflowConfig.getBallots3().size() > 0;
			}
			if( moveToNext ) {
				ctx.persist( "level", new Value( ++level ) );
				ctx.getWorkflowClass().initActions( ctx, level );
				new DeleteBallots().execute( ctx );
				BallotsAndMail.create( level, ctx );
			}
		}
		else if( back ) {
			if( actionOnRejection == ActionOnRejection.Action.BackToFirstRound ) {
				level = 1;
			}
			else if( actionOnRejection == ActionOnRejection.Action.BackOneRound && level > 1 ) {
				// BackOneRound on level 1 stays on level 1, as there is no earlier round.
				level--;
			}
			// Unlike the forward path, no init actions run here. Example: BackOneRound at level 3
			// stores 2 and creates level-2 ballots, while BackToFirstRound at level 3 stores 1.
			ctx.persist( "level", new Value( level ) );
			new DeleteBallots().execute( ctx );
			BallotsAndMail.create( level, ctx );
		}
		// Passes for any forward or back action, whether or not a forward move took place; only
		// Reject fails.
		return forward || back;
	}

}
