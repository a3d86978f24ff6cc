/*
 * Server component that, on first use, loads every StateFlow document across all clients into a
 * list and answers queries against it: which flows match a document's client, type and datastore,
 * which state changes are currently possible, what the current state is and whether the ACL
 * permits a target state. reload() discards the list so that the next query loads it again. The
 * public queries that read the list are synchronized on the manager.
 */
package com.cyteto.v20.stateflow;

import com.cyteto.v20.J;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.ApplicationFactory;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.base.SimpleContext;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.multiclient.impl.AllClients;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Caches all {@link StateFlow}s from the backing database.
 * 
 *
 */
public class StateFlowManager implements ServerComponent {

	/**
	 * Null until the first checkLoaded and again after reload.
	 */
	private List<StateFlow> internalStateFlows;
	private ApplicationFactory applicationFactory;
	private Application application;

	
	
	
	public StateFlowManager( ApplicationFactory applicationFactory ) {
		this.applicationFactory = applicationFactory;
	}
	
	
	
	/**
	 * Returns true at the first flow whose client, type and datastore all match.
	 */
	public synchronized boolean hasStateFlows( Document document ) {
		checkLoaded();
		String clientId = document.getClientId();
		String documentType = document.getType();
		String datastore = document.getDatastoreName();
		for( StateFlow stateFlow : getStateFlows() ) {
			if( isApplicable( clientId, documentType, datastore, stateFlow ) )
				return true;
		}
		return false;
	}
	

	private List<StateFlow> getStateFlows() {
		checkLoaded();
		return internalStateFlows;
	}
	
			
	/**
	 * Collects, from each matching flow, the changes that pass isApplicable with post false; a new
	 * list is built on each call, so callers may change it.
	 */
	public synchronized Collection<StateChange> getPossibleStateChanges( Document document ) {
		List<StateChange> stateChanges = new ArrayList<StateChange>();
		String clientId = document.getClientId();
		String documentType = document.getType();
		String datastore = document.getDatastoreName();
		for( StateFlow stateFlow : getStateFlows() ) {
			if( isApplicable( clientId, documentType, datastore, stateFlow ) ) {
				for( StateChange stateChange : findApplicableChanges( document, stateFlow, false ) ) {
					stateChanges.add( stateChange );
				}
			}
		}
		return stateChanges;
	}
	
	
	/**
	 * Queries "StateFlow" documents for all clients and wraps each in a StateFlow, which in turn
	 * loads its linked state changes.
	 */
	private void checkLoaded() {
		if( internalStateFlows == null ) {
			Application application = getApplication();
			synchronized( this ) {
				internalStateFlows = new ArrayList<StateFlow>();
				Query query = Query.create( false, "StateFlow" );
				query.setClientAccess( AllClients.ALL_CLIENTS );
				for( Document document : application.perform(
					query, "WorkflowConfig" ) ) {
					StateFlow stateFlow = new StateFlow( document );
					internalStateFlows.add( stateFlow );
				}
			}
		}
		
	}

	
	/**
	 * Created once from the factory and reused for all later loads.
	 */
	private Application getApplication() {
		if( application == null ) {
			application = applicationFactory.create( "0" );
		}
		return application;
	}



	@Override
	public synchronized void reload() {
		internalStateFlows = null;
	}

	
	public static StateFlowManager getInstance() {
		return Server
			.getServer()
			.getComponentOfType( 
				StateFlowManager.class )
;
	}



	/**
	 * Returns a new list of the matching flows in load order.
	 */
	public synchronized List<StateFlow> getStateFlows( String clientId, String documentType, String datastore ) {
		List<StateFlow> result = new ArrayList<StateFlow>();
		for( StateFlow stateFlow : getStateFlows() ) {
			if( isApplicable( clientId, documentType, datastore, stateFlow ) ) {
				result.add( stateFlow );
			}
		}
		return result;
	}


	/**
	 * 
	 * @param post Performs the check after the workflow state has been changed with the workflow.
	 */
	private boolean isApplicable(
		Document document,
		StateFlow stateFlow,
		StateChange stateChange,
		boolean post ) {
		// With no source states, the change applies from any state except one of its targets, e.g.
		// targets {Done} with current Done gives false; otherwise the current value must be among
		// the source states. After that, when post is false only conditions without post-check are
		// evaluated, and when post is true only post-check ones are; the change is rejected unless
		// the result is True.
		String currentState = document.stringValue( stateFlow.getStateField() );
		Collection<String> sourceStates = stateChange.getSourceStates();
		if( sourceStates.isEmpty() ) {
			for( State state : stateChange.getTargetStates() ) {
				if( J.equal( state.getStateValue(), currentState ) )
					return false;
			}
		}
		if( ! sourceStates.isEmpty() && ! sourceStates.contains( currentState ) ) {
			return false;
		}
		boolean isApplicable = true;
		if( 
			( stateChange.getCondition() != null && ! post && ! stateChange.getPostCheck() )
			||
			( post && stateChange.getPostCheck() ) ) {
			EvaluationResult result = stateChange.getCondition().evaluate(
				new SimpleContext( document ),
				ShowMessage.If.False );
			if( result.getResult() != ConditionResult.Type.True ) {
				isApplicable = false;
			}
		}

		return isApplicable;
	}



	/**
	 * A set, so each change appears at most once per flow.
	 */
	private Collection<StateChange> findApplicableChanges( Document document, StateFlow stateFlow, boolean post ) {
		Collection<StateChange> applicableTransitions = new HashSet<StateChange>();
		for( StateChange stateChange : stateFlow.getStateChanges() ) {
			if( isApplicable( document, stateFlow, stateChange, post ) )
				applicableTransitions.add( stateChange );
		}
		return applicableTransitions;
	}


	/**
	 * All three of client, type and datastore must equal the flow's values.
	 */
	public boolean isApplicable( String clientId, String documentType, String datastore, StateFlow stateFlow ) {
		return J.equal( clientId, stateFlow.getClientId() )
			&& J.equal( documentType, stateFlow.getDocumentType() )
			&& J.equal( datastore, stateFlow.getDatastore() );
	}



	/**
	 * getOrder may give an unknown state value a new position in the flow's order.
	 */
	public State getCurrentState( Document document, StateFlow stateFlow ) {
		String stateValue = document.stringValue( stateFlow.getStateField() );
		return new State(
			stateFlow,
			stateValue,
			stateFlow.getOrder( stateValue ) );
	}



	/**
	 * Asks the application's ACL about the key chain built for this document type and target
	 * state.
	 */
	public boolean isAllowed( Application application, String documentType, State targetState ) {
		AccessControlKey key = StateFlowAccess.creakeKey( documentType, targetState );
		return application.getAcl().enabled( key, true );
	}

	
}
