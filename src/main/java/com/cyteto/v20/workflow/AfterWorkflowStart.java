/*
 * Callbacks told whether a workflow start went ahead or was cancelled; NO_ACTION is a shared
 * default instance.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.workflow.base.NoActionsAfterWorkflowStart;

public interface AfterWorkflowStart {

	public final static AfterWorkflowStart NO_ACTION = new NoActionsAfterWorkflowStart();
	
	public void wasStarted();
	
	public void wasCancelled();
	
}
