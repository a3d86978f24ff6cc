package com.cyteto.v20.workflow;

/**
 * Action ids are strings; the workflow parses them as integers when performing an action.
 */
public interface WorkflowAction {
	
	/**
	 * Returns the id of the action
	 */
	public String getId();
	
	/**
	 * Returns the name
	 */
	public String getName();
	
}
