/*
 * Moves a linked document through a configured state field. The constructor registers one
 * document-link field, "genericDocument", the same name getRelatedDocumentFieldName returns, so
 * the inherited loadRelatedDocument finds the document. At step 1, initActions persists the
 * configuration variables and puts the document into the applied-for state. approvalActions and
 * rejectionActions later read the persisted accepted or denied state and pass it to setState,
 * which changes the document only while it still holds the applied-for state. hasStarted reports a
 * running instance when the document already holds the applied-for state.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.SingletonVoterResolver;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;

public class GenericWorkflow extends AbstractWorkflowClass {


	public GenericWorkflow( Application application ) {
		// Voters come from the application's SingletonVoterResolver component; this super
		// constructor leaves workflowName null.
		super( ( SingletonVoterResolver ) application.getComponentOfType( SingletonVoterResolver.class ) );
		
		SimpleDocumentField documentField = new SimpleDocumentField();
		documentField.setName( "genericDocument" );
		documentField.getPropertiesMap().put( "Enabled", new Value( false ) );
		documentField.setCaption( Loc.name( "Document" ) );
		documentField.setType( Value.DOCUMENT_LINK );
		
		SimpleWorkflowField workflowField = new SimpleWorkflowField( "genericDocument", documentField );
		workflowField.setShowInBallotView( true );
		workflowField.setShowInShortMessage( true );
		workflowField.setShowInLongMessage( true );
		// This is the field getRelatedDocumentType matches, being of type DOCUMENT_LINK and named
		// like getRelatedDocumentFieldName.
		workflowProperties.addField( workflowField );
	}
	
	
	@Override
	public List<Action> getActions() {
		// The inherited extra action list, which this class never fills.
		return extraActions;
	}

	
	@Override
	public WorkflowProperties getWorkflowProperties() {
		return workflowProperties;
	}
	
	
	@Override
	public void initActions( ContextData contextData, int step ) throws WorkflowException {
		
		// Only the first step sets anything up; every other step does nothing.
		if ( step == 1 ) {
			// These names are persisted here so that approvalActions, rejectionActions and
			// setState can unpersist them later in the workflow.
			contextData.persistVar( "genericDocument" );
			contextData.persistVar( "genericStateField" );
			contextData.persistVar( "genericAppliedForState" );
			contextData.persistVar( "genericAcceptedState" );
			contextData.persistVar( "genericDeniedState" );
			contextData.persistVar( "stateFlowConfig" );
			
			// set the applied-for state on the linked document, unless it already has the accepted state
			Document document = loadRelatedDocument( contextData );
			if ( document != null ) {
				// At this step the configuration is read from the transient variables, not from
				// persisted values.
				String stateField = ( String ) contextData.getTransientVars().get( "genericStateField" );
				String appliedForState = ( String ) contextData.getTransientVars().get( "genericAppliedForState" );
				String acceptedState = ( String ) contextData.getTransientVars().get( "genericAcceptedState" );
				String oldState = document.stringValue( stateField );
				
				// Example: with accepted state "approved" and the document already at "approved",
				// it is left alone; at "draft" with applied-for state "requested", it becomes
				// "requested" and is saved.
				if ( ( J.notEmpty( appliedForState ) ) && ( ! StringUtils.equal( oldState, acceptedState, true, true, false ) ) ) {
					document.setValue( stateField, appliedForState );
					try {
						document.save( true );
					} catch ( Exception ex ) {
						throw new WorkflowException( ex );
					}
				}
			}
		}
	}

	
	@Override
	public void approvalActions( ContextData contextData ) throws WorkflowException {
		
		// When nothing is stored, the target state is null and the document's state is left as it is.
		Value acceptedValue = contextData.unpersist( "genericAcceptedState" );
		String targetState = J.isNull( acceptedValue ) ? null : acceptedValue.stringValue();
		setState( contextData, targetState );
	}
	
	
	@Override
	public void rejectionActions( ContextData contextData ) throws WorkflowException {
		
		Value deniedValue = contextData.unpersist( "genericDeniedState" );
		String targetState = J.isNull( deniedValue ) ? null : deniedValue.stringValue();
		setState( contextData, targetState );
	}
	
	
	@Override
	public void cancelActions( ContextData contextData ) throws WorkflowException {
		// do nothing.
	}
	
	
	/**
	 * Shared by approval and rejection: writes targetState into the state field and saves the
	 * document, but only if the state has not been changed outside the workflow.
	 */
	private void setState( ContextData contextData, String targetState ) throws WorkflowException {
		Document document = loadRelatedDocument( contextData );
		
		// An empty target state means none was configured, so the state is not changed.
		if ( document != null && J.notEmpty( targetState ) ) {
			// The field name becomes a String through concatenation, which uses the Value's
			// toString.
			String stateField = "" + contextData.unpersist( "genericStateField" );
			Value appliedForValue = contextData.unpersist( "genericAppliedForState" );
			String appliedForState = J.isNull( appliedForValue ) ? null : appliedForValue.stringValue();
			String oldState = document.stringValue( stateField );
			// Example: applied-for "requested", document at "requested" and target "approved"
			// gives "approved" and a save; a document moved to "draft" meanwhile is left as it is.
			// With no applied-for state, the target is always written.
			if ( ( J.isEmpty( appliedForState ) ) || ( StringUtils.equal( oldState, appliedForState, true, true, false ) ) ) {
				document.setValue( stateField, targetState );
				try {
					document.save( true );
				} catch ( Exception ex ) {
					throw new WorkflowException( ex );
				}
			}
		}
	}
	
	
	@Override
	public boolean hasStarted( Application application, Map<String, Object> argsMap ) {
		
		try {
			// The arguments carry the document link and state configuration directly, since
			// nothing has been persisted yet.
			DocumentLink link = ( DocumentLink ) argsMap.get( "genericDocument" );
			Document document = application.load( link );
			if ( document == null ) {
				return false;
			}
			String stateField = ( String ) argsMap.get( "genericStateField" );
			String appliedForState = ( String ) argsMap.get( "genericAppliedForState" );
			String currentState = document.stringValue( stateField );
			
			// Uses the same comparison flags as initActions and setState.
			return StringUtils.equal( currentState, appliedForState, true, true, false );
		}
		catch ( Exception ex ) {
			// Any failure, including a failed cast or load, is logged through the application and
			// treated as not started.
			application.log( ex );
			return false;
		}
	}


	@Override
	protected String getRelatedDocumentFieldName() {
		return "genericDocument";
	}

	
	@Override
	public boolean isStillValid( ContextData data ) {
		return true;
	}

	
	@Override
	public void reloadActionsAndFields( Application application, WorkflowUser delegator ) {
		// do nothing.
	}
	
	
}
