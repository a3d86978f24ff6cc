/*
 * Workflow function that ends the workflow as rejected by calling the shared routine with approval
 * false.
 */
package com.cyteto.v20.workflow.standard;

import com.cyteto.v20.workflow.ContextData;
import com.opensymphony.workflow.WorkflowException;

/**
 * The reject function.
 */
public class Rejection
		extends AbstractApprovalRejection {

	@Override
	public void execute( ContextData ctx ) throws WorkflowException {
		execute( ctx, false );
	}

}
