/*
 * Decides whether the ballot round of the workflow's current level is won or lost. The persisted
 * level picks that round's ballot configurations, the operators that combine agreements and
 * disagreements, and the action to take when there are no voters. When voters exist, the
 * workflow's stored ballots are judged by BallotsAndMail.isWon or isLost. Without voters, the
 * configured action fixes the result and the lost check returns its inverse.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.common.constants.BinaryBooleanOperator;
import com.cyteto.v20.workflow.ActionOnNoVoters;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.BallotConfig;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.functions.AbstractCondition;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;

/**
 * Checks if the ballots result is positive.
 */
public abstract class BallotsWonOrLost extends AbstractCondition {


	/**
	 * Called by overrides. Checks if the
	 * workflow winner was found. If no voters were configured, the winner
	 * is determined in the workflow configuration.
	 * @param wonOrLost If true, this method should check if the ballots
	 *                  status is won. Otherwise it should check it
	 *                  for lost.
	 */
	public boolean passesCondition( ContextData ctx,
			boolean wonOrLost ) throws WorkflowException {
		// The level is read from persisted data that Init sets to 1 and that NextLevel and
		// PrevLevel move.
		final int level = ctx.unpersist( "level" ).intValue();
		final WorkflowConfig workflowConfig = ctx.getWorkflowConfig();
		Collection<BallotConfig> configs = null;
		BinaryBooleanOperator agreementsCombined = null;
		BinaryBooleanOperator disAgreementsCombined = null;
		boolean nextRound = false;
		ActionOnNoVoters.Action actionOnNoVoters = null;
		// Operators that cannot be resolved by name fall back to AND for agreements and OR for
		// disagreements.
		if( level == 1 ) {
			configs = workflowConfig.getBallots1();
			agreementsCombined = op(
					workflowConfig.getAgreements1Combined(),
					BinaryBooleanOperator.AND );
			disAgreementsCombined = op(
					workflowConfig.getDisagreements1Combined(), 
					BinaryBooleanOperator.OR );
			// nextRound tells whether the following level has ballots configured; it only affects
			// ApproveIfAnotherRoundExists.
			nextRound = workflowConfig.getBallots2().size() > 0;
			actionOnNoVoters = workflowConfig.getActionOnNoVoters1();
		}
		else if( level == 2 ) {
			configs = workflowConfig.getBallots2();
			agreementsCombined = op(
					workflowConfig.getAgreements2Combined(), 
					BinaryBooleanOperator.AND );
			disAgreementsCombined = op( 
					workflowConfig.getDisagreements2Combined(),
					BinaryBooleanOperator.OR );
			nextRound = workflowConfig.getBallots3().size() > 0;
			actionOnNoVoters = workflowConfig.getActionOnNoVoters2();
		}
		else if( level > 2 ) {
			configs = workflowConfig.getBallots3();
			agreementsCombined = op(
					workflowConfig.getAgreements3Combined(),
					BinaryBooleanOperator.AND );
			disAgreementsCombined = op( 
					workflowConfig.getDisagreements3Combined(),
					BinaryBooleanOperator.OR );
			actionOnNoVoters = workflowConfig.getActionOnNoVoters3();
		}
		boolean voters = OsWorkflowUtils.hasVoters(
				ctx, level, workflowConfig, configs );
		if( !voters ) {
			boolean won = false;
			// No configured action is treated as Reject, so by default a round without voters is
			// lost.
			if( actionOnNoVoters == null ) {
				actionOnNoVoters = ActionOnNoVoters.Action.Reject;
			}
			if( actionOnNoVoters == ActionOnNoVoters.Action.Approve ) {
				won = true;
			}
			else if( actionOnNoVoters == ActionOnNoVoters.Action.ApproveIfAnotherRoundExists ) {
				// Example: at level 1 with no voters and two ballot configs on level 2, won is
				// true; with none on level 2, won is false.
				won = nextRound;
			}
			else if( actionOnNoVoters == ActionOnNoVoters.Action.Reject ) {
				won = false;
			}
			// In this case lost is the exact inverse of won, so exactly one of BallotsWon and
			// BallotsLost passes.
			return wonOrLost ? won : !won;
		}
		else {
			// With voters, lost is not derived from won; each is decided by its own BallotsAndMail
			// check.
			try {
				BallotManager bm = ctx.getContext().getBallotManager();
				Collection<Ballot> ballots = bm.getWorkflowBallots(
						ctx.getWorkflowId() ); 
				if( wonOrLost ) {
					return BallotsAndMail.isWon( ballots, 
							agreementsCombined, disAgreementsCombined );
				}
				else {
					return BallotsAndMail.isLost( ballots, 
							agreementsCombined, disAgreementsCombined );
				}
			}
			catch( com.cyteto.v20.workflow.WorkflowException e ) {
				// The application's WorkflowException is wrapped in the OSWorkflow one that the
				// condition declares.
				throw new WorkflowException( e );
			}
		}
	}
	

	/**
	 * Resolves an operator name; an unknown name is logged and replaced by the given default
	 * instead of failing the condition.
	 */
	private BinaryBooleanOperator op( String op, BinaryBooleanOperator def ) {
		try {
			return BinaryBooleanOperator.forName( op );
		}
		catch( ClassNotFoundException e ) {
			BsmLogger.logger.error( e.getMessage(), e );
			return def;
		}
	}
}
