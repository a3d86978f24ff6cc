/*
 * Defines the behaviour a workflow type supplies. This covers its actions, hooks taking
 * ContextData for init, approval, rejection and cancellation, and hooks before and after each
 * vote. It also covers instance markers built from either raw inputs or context data, access to a
 * related document, and voter resolution inherited from VoterResolver. The string constants give
 * fixed key names that implementations and callers can share.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.LocalizedString;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface WorkflowClass extends VoterResolver {
    
    public static final String GENERIC_DOCUMENT_VAR = "genericDocument";
    public static final String GENERIC_STATE_FIELD_VAR = "genericStateField";
    public static final String GENERIC_APPLIED_FOR_STATE_VAR = "genericAppliedForState";
    public static final String GENERIC_ACCEPTED_STATE_VAR = "genericAcceptedState";
    public static final String GENERIC_DENIED_STATE_VAR = "genericDeniedState";

    public static final String STATE_FLOW_CONFIG = "stateFlowConfig";

    public static final String INIT_COMMENT = "init_comment";
    
    /**
     * @return Returns the workflowProperties.
     */
    public WorkflowProperties getWorkflowProperties();

    public List<Action> getActions();

    /**
     * Takes the application and a workflow user so that the actions and fields can be rebuilt for
     * that user.
     */
    public void reloadActionsAndFields( Application application, WorkflowUser user );

    public void performExtraAction( Action a, Ballot b, ContextData contextData );
    
    /**
     * Unlike performExtraAction, this returns a ChartResult for the given action and ballot.
     */
    public ChartResult performChart( Action a, Ballot b, ContextData contextData ) ;
    
    /**
     * Receives the step id along with the context data, which the other lifecycle hooks do not
     * get.
     */
    public void initActions( ContextData contextData, int stepId ) throws com.opensymphony.workflow.WorkflowException;
    public void approvalActions( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException;
    public void rejectionActions( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException;
    public void cancelActions( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException;
    
    /**
     * May throw VoteInvalidException as well as engine exceptions, which gives it a way to refuse
     * a vote before it is counted.
     */
    public void beforeVote(
    	ContextData contextData,
    	Ballot ballot,
    	Vote vote ) throws com.opensymphony.workflow.WorkflowException, VoteInvalidException;
    
    public void afterVote(
    	ContextData contextData,
    	Ballot ballot,
    	Vote vote ) throws com.opensymphony.workflow.WorkflowException;    
    
    public boolean hasStarted( Application application, Map<String,Object> inputs );

    /**
     * Two overloads build a marker, one from the application and raw inputs and one from context
     * data.
     */
    public String createInstanceMarker( Application application, Map<String,Object> inputs );
    public String createInstanceMarker( ContextData contextData );
    public LocalizedString getMessagePattern();
    
    /**
     * Returns only a link, while loadRelatedDocument returns the loaded Document.
     */
    public DocumentLink getRelatedDocument( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException;
    public Document loadRelatedDocument( ContextData contextData ) throws com.opensymphony.workflow.WorkflowException;
    
    public String getRelatedDocumentType();
    
    public boolean isStillValid( ContextData contextData );
    
    /**
     * Overrides the VoterResolver method with the same parameters and declares
     * IllegalArgumentException alongside the engine exception.
     */
    @Override
    public Set<Voter> getVoters(
        WorkflowGroup group,
        Application application,
        User user,
        ExecutionContext contextData )
        throws IllegalArgumentException, com.opensymphony.workflow.WorkflowException;
    
}
