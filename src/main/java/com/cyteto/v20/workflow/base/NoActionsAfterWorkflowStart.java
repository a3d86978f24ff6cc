/*
 * AfterWorkflowStart callback whose start and cancel notifications both do nothing.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.workflow.AfterWorkflowStart;

public class NoActionsAfterWorkflowStart implements AfterWorkflowStart {

	@Override
	public void wasCancelled() {
		// do nothing.
	}


	@Override
	public void wasStarted() {
		// do nothing.
	}

	
}
