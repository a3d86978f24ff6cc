/*
 * WorkflowClass that does nothing: it has no actions, no voters, no related document and no
 * instance markers. It reports every workflow as not started and every ballot as still valid, and
 * each action and vote hook is empty.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.ExecutionContext;
import com.cyteto.v20.workflow.Vote;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultWorkflowClass implements WorkflowClass {
	
	/**
	 * One static empty SimpleWorkflowProperties is shared by every instance, so a field added
	 * through getWorkflowProperties shows up for all of them.
	 */
	private static final WorkflowProperties WorkflowProperties = new SimpleWorkflowProperties();

	
	@Override
	public WorkflowProperties getWorkflowProperties() {
		return WorkflowProperties;
	}

	
	@Override
	public List<Action> getActions() {
		// Returns null rather than an empty list, so callers must check before iterating.
		return null;
	}


	@Override
	public void performExtraAction( Action action, Ballot ballot, ContextData contextData ) {
	}
	
	
	@Override
	public ChartResult performChart( Action action, Ballot ballot, ContextData contextData ) {
		return null;
	}


	@Override
	public void initActions( ContextData contextData, int step ) throws WorkflowException {
	}

	
	@Override
	public void approvalActions( ContextData contextData ) throws WorkflowException {
	}

	
	@Override
	public void rejectionActions( ContextData contextData ) throws WorkflowException {
	}


	@Override
	public void cancelActions( ContextData contextData ) throws WorkflowException {
	}


	@Override
	public Set<Voter> getVoters( WorkflowGroup group, Application application, User initiator,
			ExecutionContext context ) throws IllegalArgumentException {
		
		// Collections.emptySet is immutable; adding a voter to the result throws
		// UnsupportedOperationException.
		return Collections.emptySet();
	}

	
	@Override
	public boolean hasStarted( Application application, Map<String, Object> argsMap ) {
		// No instance detection: a workflow of this class is never reported as already running.
		return false;
	}

	
	@Override
	public LocalizedString getMessagePattern() {
		return null;
	}


	@Override
	public DocumentLink getRelatedDocument( ContextData contextData ) {
		return null;
	}
	
	
	@Override
	public Document loadRelatedDocument( ContextData contextData ) {
		return null;
	}
	
	
	@Override
	public String getRelatedDocumentType() {
		return null;
	}
	
	
	@Override
	public boolean isStillValid( ContextData contextData ) {
		// A ballot is never invalidated by this class.
		return true;
	}
	
	
	@Override
	public String createInstanceMarker( Application application, Map<String, Object> argsMap ) {
		return null;
	}


	@Override
	public String createInstanceMarker( ContextData contextData ) {
		return null;
	}


	@Override
	public void reloadActionsAndFields( Application application, WorkflowUser delegator ) {
		// do nothing
	}
	
	
	@Override
	public void beforeVote( ContextData contextData, Ballot ballot, Vote vote ) throws WorkflowException {
		// do nothing
	}


	@Override
	public void afterVote( ContextData contextData, Ballot ballot, Vote vote ) throws WorkflowException {
		// do nothing
	}


}
