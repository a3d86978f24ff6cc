/*
 * Workflow function that ends the workflow as approved by calling the shared routine with approval
 * true.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.workflow.ContextData;
import com.opensymphony.workflow.WorkflowException;

/**
 * The approve function.
 */
public class Approval
		extends AbstractApprovalRejection {

	@Override
	public void execute( ContextData ctx ) throws WorkflowException {
		execute( ctx, true );
	}

}
