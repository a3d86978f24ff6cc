/*
 * Base WorkflowClass that hands voter lookup to a VoterResolver and keeps the additional and
 * linked additional fields read from the WorkflowConfig of a named workflow. It resolves the
 * related document through a field name that each subclass supplies: getRelatedDocument reads that
 * field's stored Value from the ContextData, loadRelatedDocument loads it through the application,
 * and getRelatedDocumentType finds its allowed type among workflowProperties. hasStarted compares
 * instance markers against the open ballots of this workflow; both marker methods return null
 * here, so a subclass must override them for it to report true. Vote, chart and extra-action hooks
 * are empty defaults.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.J;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.ExecutionContext;
import com.cyteto.v20.workflow.Vote;
import com.cyteto.v20.workflow.VoteInvalidException;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.VoterResolver;
import com.cyteto.v20.workflow.WF;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractWorkflowClass implements WorkflowClass, WorkflowStandards, ServerComponent {

	/**
	 * Shared list that subclasses return as their action list; nothing in this class adds to it.
	 */
	protected List<Action> extraActions = new ArrayList<Action>();
	/**
	 * Fields scanned by getRelatedDocumentType; subclasses add their own, as GenericWorkflow does
	 * in its constructor.
	 */
	protected SimpleWorkflowProperties workflowProperties = new SimpleWorkflowProperties();

	/**
	 * Live collections filled by loadWorkflowConfig; the getters return them directly, so callers
	 * see and can change these same objects.
	 */
	private Collection<Value> additionalFields = new ArrayList<>();
	private Collection<Value> linkedAdditionalFields = new ArrayList<>();

	private VoterResolver voterResolver;
	/**
	 * Kept so reload can read the same workflow's config again; null when the one-argument
	 * constructor is used.
	 */
	private String workflowName;
	private LocalizedString messagePattern;


	/**
	 * Passes null for application and workflow name, so loadWorkflowConfig still runs with both
	 * null.
	 */
	public AbstractWorkflowClass( VoterResolver voterResolver ) {
		this( voterResolver, null, null );
	}


	public AbstractWorkflowClass( VoterResolver voterResolver, Application application, String workflowName ) {
		this.voterResolver = voterResolver;
		this.workflowName = workflowName;
		// This runs during construction, so a subclass override of loadWorkflowConfig or of the
		// field getters executes before the subclass's own field initialisers.
		loadWorkflowConfig( application, workflowName );
	}
	
	
	public void loadWorkflowConfig( Application application, String workflowName ) {
		// Clearing first makes repeated loads, as from reload, replace the fields instead of
		// appending duplicates.
		getAdditionalFields().clear();
		getLinkedAdditionalFields().clear();
		
		WorkflowConfig workflowConfig = WF.getWorkflowConfig( application, workflowName );
		// With no config, or a config whose collections are null, the matching field collections
		// stay empty.
		if ( workflowConfig != null ) {
			Collection<Value> additionalFields = workflowConfig.getAdditionalFields();
			if ( additionalFields != null ) {
				getAdditionalFields().addAll( additionalFields );
			}
			Collection<Value> linkedAdditionalFields = workflowConfig.getLinkedAdditionalFields();
			if ( linkedAdditionalFields != null ) {
				getLinkedAdditionalFields().addAll( linkedAdditionalFields );
			}
		}
	}


	@Override
	public Set<Voter> getVoters( WorkflowGroup workflowGroup, Application application, User initiator, ExecutionContext executionContext )
			throws IllegalArgumentException, WorkflowException {

		// Pure delegation; no filtering of voters happens here.
		return voterResolver.getVoters( workflowGroup, application, initiator, executionContext );
	}


	protected void persist( PropertySet propertySet, String name, Value value ) {
		// Stores the Value under the given name as the String produced by
		// OsWorkflowUtils.mapObjectToString.
		propertySet.setString( name, OsWorkflowUtils.mapObjectToString( value ) );
	}


	@Override
	public LocalizedString getMessagePattern() {
		return messagePattern;
	}


	public void setMessagePattern( LocalizedString messagePattern ) {
		this.messagePattern = messagePattern;
	}


	@Override
	public DocumentLink getRelatedDocument( ContextData contextData ) throws WorkflowException {
		String relatedDocumentFieldName = getRelatedDocumentFieldName();
		// A null field name means there is no related document; a missing stored value also gives
		// null.
		if ( relatedDocumentFieldName != null ) {
			Value value = contextData.unpersist( relatedDocumentFieldName );
			if ( value != null ) {
				return value.documentLinkValue();
			}
		}
		return null;
	}
	
	
	@Override
	public Document loadRelatedDocument( ContextData contextData ) throws WorkflowException {
		try {
			// Without a related document there is nothing to load; any other failure is rethrown
			// wrapped as a WorkflowException.
			DocumentLink link = getRelatedDocument( contextData );
			return link == null ? null : contextData.getApplication().load( link );
		}
		catch ( Exception ex ) {
			// A WorkflowException thrown by getRelatedDocument is caught here as well and comes
			// out wrapped in a second WorkflowException.
			throw new WorkflowException( ex );
		}
	}
	
	
	@Override
	public String getRelatedDocumentType() {
		String relatedDocumentFieldName = getRelatedDocumentFieldName();
		if ( relatedDocumentFieldName != null ) {
			// The first match wins, and a field must both be of type DOCUMENT_LINK and carry the
			// related field's name; for example, GenericWorkflow's "genericDocument" field yields
			// that field's allowed document type.
			for ( int i = 0; i < workflowProperties.size(); ++i ) {
				WorkflowField field = workflowProperties.get( i );
				if ( ( field.getDocumentField().getType() == Value.DOCUMENT_LINK ) &&
						( field.getPropertyName().equals( relatedDocumentFieldName ) ) ) {
					return field.getDocumentField().getAllowedDocumentType();
				}
			}
		}
		return null;
	}
	
	
	protected abstract String getRelatedDocumentFieldName() ;
	
	
	@Override
	public void reload() {
		// Reloads against Server.getServer(), not against the application given at construction.
		loadWorkflowConfig( Server.getServer(), workflowName );
	}
	
	
	@Override
	public boolean isStillValid( ContextData data ) {
		// Default: an open ballot never becomes invalid.
		return true;
	}
	
	
	@Override
	public boolean hasStarted( Application application, Map<String, Object> argsMap ) {
		String instanceId = createInstanceMarker( application, argsMap );
		// A null or empty marker from the arguments means instances cannot be told apart, so false
		// is returned without scanning any ballots.
		if ( J.notEmpty( instanceId ) ) {
			// look for an open ballot of this workflow with the same instance marker
			for ( Ballot ballot : WF.getOpenBallotsForWorkflow( application, this ) ) {
				try {
					ContextData contextData = new ContextData( application, ballot );
					String currentInstanceId = createInstanceMarker( contextData );
					if ( J.equal( instanceId, currentInstanceId ) ) {
						return true;
					}
				} catch ( Exception ex ) {
					// A ballot whose context cannot be built is logged and skipped, and the scan
					// goes on with the remaining ballots.
					BsmLogger.logger.fatal( "Error loading context data for ballot '" + ballot + "'", ex );
				}
			}
			
			return false;
		}
		else {
			return false;
		}
	}
	
	
	@Override
	public String createInstanceMarker( ContextData contextData ) {
		// no instance id by default, but this could be implemented in subclasses.
		return null;
	}
	
	
	@Override
	public String createInstanceMarker( Application application, Map<String, Object> argsMap ) {
		// no instance id by default, but this could be implemented in subclasses.
		return null;
	}


	public Collection<Value> getAdditionalFields() {
		return additionalFields;
	}
	

	public Collection<Value> getLinkedAdditionalFields() {
		return linkedAdditionalFields;
	}
	
	
	@Override
	public void performExtraAction( Action action, Ballot ballot, ContextData contextData ) {
		// to be implemented in subclasses.
	}
	
	
	@Override
	public ChartResult performChart( Action action, Ballot ballot, ContextData contextData ) {
		// to be implemented in subclasses.
		return null;
	}


	@Override
	public void beforeVote( ContextData contextData, Ballot ballot, Vote vote ) throws WorkflowException, VoteInvalidException {
		// to be implemented in subclasses when needed.
	}


	@Override
	public void afterVote( ContextData contextData, Ballot ballot, Vote vote ) throws WorkflowException {
		// to be implemented in subclasses when needed.
	}
	
	
}
