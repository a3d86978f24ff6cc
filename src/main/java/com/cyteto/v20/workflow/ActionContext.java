package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.ballot.BallotManager;

import java.util.Map;

/**
 * Gives workflow actions access to the application, user and ballot managers, the calling user and
 * the workflow container.
 */
public interface ActionContext {
	
	public Application getApplication();
	
	public UserManager getUserManager();
	
	public BallotManager getBallotManager();
	
	public WorkflowUser getCallingUser() throws WorkflowException;
	
	public WorkflowContainer getWorkflowContainer();
	
	/**
	 * Performs the given action on the given workflow.
	 * @param workflow
	 * @param action
	 * @param inputs
	 */
	public void performAction( Workflow workflow, WorkflowAction action, Map inputs ) throws WorkflowException;
	
	public void setDialogApplication( Application dialogApplication );
	
	
	
}
