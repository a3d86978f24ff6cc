package com.cyteto.v20.workflow;

/**
 * Represents a step in a workflow.
 */
public interface WorkflowStep {

	/**
	 * Id of the workflow.
	 */
	String getId();
	
	/**
	 * Id of the step.
	 */
	String getStepId();
	
	
	/**
	 * Name of the workflow step.
	 */
	String getName();
	
}
