/*
 * Function whose execute does nothing, so a workflow step that calls it has no side effect.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.functions.AbstractFunction;
import com.opensymphony.workflow.WorkflowException;

/**
 * "Do nothing" stub function.
 */
public class PostVote
	extends AbstractFunction
	implements WorkflowStandards {

	@Override
	public void execute( ContextData ctx ) throws WorkflowException {
	}

}
