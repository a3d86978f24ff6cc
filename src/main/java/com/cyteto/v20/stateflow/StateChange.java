/*
 * Holds one transition of a state flow: the state names it can start from, the sorted target
 * states, and an optional condition and workflow. The constructor hands itself to
 * PojoDocument.fromDocument and then reads target states, condition link, workflow link and the
 * applied and denied states from named document fields. A Condition link that can't be resolved
 * leaves condition null. A Workflow link that can't be resolved throws. Identity is the id alone,
 * so equals and hashCode both assume id has been set.
 */
package com.cyteto.v20.stateflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.pojo.PersistentField;
import com.cyteto.v20.document.pojo.PersistentObject;
import com.cyteto.v20.document.pojo.PojoDocument;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;

import java.util.Collection;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A state change.
 */
@PersistentObject
public class StateChange {

	private String id;

	/**
	 * Source states are kept as plain names, while target states are State objects.
	 */
	private Collection<String> sourceStates = new HashSet<>();

	/**
	 * A TreeSet, so targets are kept in State's natural ordering without duplicates under that
	 * ordering.
	 */
	private SortedSet<State> targetStates = new TreeSet<>();

	/**
	 * Null when the document has no Condition link or the named condition is not found.
	 */
	private Condition condition;

	private boolean postCheck;

	/**
	 * Null only when the document has no Workflow link, because an unresolvable link makes the
	 * constructor throw.
	 */
	private WorkflowConfig workflowConfig;

	private String appliedForState;

	private String deniedState;
	private String name;

	private String note;
	
	private boolean showSuccessMessage;	

	public StateChange(
			Document document,
			StateFlow stateFlow,
			ConditionManager conditionManager ) throws DataNotFoundException {
		
		Application application = document.getApplication();
		
		PojoDocument.fromDocument( document, this );

		// Each TargetStates entry becomes a State carrying the order value the flow reports for
		// that name.
		for ( Value targetState : document.collectionValue( "TargetStates" ) ) {
			String stateValue = targetState.stringValue();
			targetStates.add(
				new State( stateFlow, stateValue, stateFlow.getOrder( stateValue ) ) );
		}

		DocumentLink conditionLink = document.documentLinkValue( "Condition" );
		if ( conditionLink != null ) {
			try {
				// Only the first key of the link is used as the condition name, looked up under
				// the document's client id.
				String conditionName = Links.getFirstKey( application, conditionLink );
				condition = conditionManager.get( document.getClientId(), conditionName );
			} catch ( DataNotFoundException ex ) {
				// condition not found: left unset
			}
		}

		DocumentLink workflowLink = document.documentLinkValue( "Workflow" );
		if ( workflowLink != null ) {
			WorkflowConfigRealm workflowConfigRealm =
					application.getComponentOfType( WorkflowConfigRealm.class );
			// A workflow link that cannot be resolved fails construction, so the state flow skips
			// this change instead of applying it without its workflow.
			String workflowName = Links.getFirstKey( application, workflowLink );
			// The lookup is scoped to the application's client id, and a null result becomes a
			// DataNotFoundException that carries the link.
			workflowConfig = (WorkflowConfig) workflowConfigRealm.find(
				application.getClientId(),
				WorkflowConfigRealmType.WORKFLOW_CONFIG, workflowName );
			if ( workflowConfig == null ) {
				throw new DataNotFoundException( workflowLink );
			}
		}

		setAppliedForState( document.stringValue( "AppliedForState" ) );
		setDeniedState( document.stringValue( "DeniedState" ) );

	}


	@PersistentField
	public String getId() {
		return id;
	}


	public void setId( String id ) {
		this.id = id;
	}


	@PersistentField
	public boolean getPostCheck() {
		return postCheck;
	}


	public void setPostCheck( boolean postCheck ) {
		this.postCheck = postCheck;
	}


	@PersistentField( entryType = String.class )
	public Collection<String> getSourceStates() {
		return sourceStates;
	}


	public void setSourceStates( Collection<String> sourceStates ) {
		this.sourceStates = sourceStates;
	}


	public SortedSet<State> getTargetStates() {
		return targetStates;
	}


	/**
	 * A SortedSet argument is kept as given, including its own comparator. Any other collection is
	 * copied into a new TreeSet ordered naturally.
	 */
	public void setTargetStates( Collection<State> targetStates ) {
		if ( targetStates instanceof SortedSet ) {
			this.targetStates = ( (SortedSet) targetStates );
		} else {
			this.targetStates = new TreeSet<>( targetStates );
		}
	}

	/**
	 * Matches equals: two changes with the same id are equal and hash alike whatever their states,
	 * and a null id throws here.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}


	@Override
	public boolean equals( Object o ) {
		return o instanceof StateChange && ( (StateChange) o ).id.equals( id );
	}


	public Condition getCondition() {
		return condition;
	}


	public WorkflowConfig getWorkflowConfig() {
		return workflowConfig;
	}


	/**
	 * Renders as name, then source names, then targets, e.g. "Approve: [Draft] > [...]".
	 */
	@Override
	public String toString() {
		return name + ": " + sourceStates + " > " + targetStates;
	}


	public String getAppliedForState() {
		return appliedForState;
	}


	public void setAppliedForState( String appliedForState ) {
		this.appliedForState = appliedForState;
	}


	public String getDeniedState() {
		return deniedState;
	}


	public void setDeniedState( String deniedState ) {
		this.deniedState = deniedState;
	}


	@PersistentField
	public String getName() {
		return name;
	}


	public void setName( String name ) {
		this.name = name;
	}
	
	
	/**
	 * The caption is a localized string keyed by the change's name under "StateFlow", built anew
	 * on each call.
	 */
	public LocalizeableObject getCaption() {
		return new LocalizedString( "StateFlow", name );
	}


	@PersistentField
	public String getNote() {
		return note;
	}


	public void setNote( String note ) {
		this.note = note;
	}


	@PersistentField
	public boolean getShowSuccessMessage() {
		return showSuccessMessage;
	}


	public void setShowSuccessMessage( boolean showSuccessMessage ) {
		this.showSuccessMessage = showSuccessMessage;
	}
}
