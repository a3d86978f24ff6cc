/*
 * Condition that passes when the current level's ballots count as won, through the shared check
 * with wonOrLost true.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.workflow.ContextData;
import com.opensymphony.workflow.WorkflowException;

public class BallotsWon extends BallotsWonOrLost {

	@Override
	public boolean passesCondition( ContextData ctx ) throws WorkflowException {
		return passesCondition( ctx, true );
	}
}
