/*
 * Contract for an application component that starts new workflows from a workflow configuration
 * and a parameter map, receiving an AfterWorkflowStart object. The two no-dialog variants differ
 * only by an explicit application argument.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;

import java.util.Map;

/**
 * An application component that will be called when new workflows
 * are started.
 */
public interface WorkflowStarting extends ApplicationComponent {

	public void startWorkflow(
		Application application,
		WorkflowConfig workflowConfig,
		Map<String, Object> params,
		AfterWorkflowStart afterWorkflowStart);


	public void startWorkflowNoDialog(
		WorkflowConfig workflowConfig, 
		Map<String, Object> params,
		AfterWorkflowStart afterWorkflowStart);
	
	
	public void startWorkflowNoDialog(
		WorkflowConfig workflowConfig, 
		Map<String, Object> params,
		AfterWorkflowStart afterWorkflowStart,
		Application application);
	
}
