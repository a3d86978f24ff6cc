/*
 * Wraps one OSWorkflow-based engine instance (BsmWorkflow) bound to a workflow name and, once
 * started, to an entry id. The first performAction call initializes a new entry and stores the id
 * the engine returns; later calls advance that entry with doAction. After each action, an entry in
 * the COMPLETED state is passed to OsWorkflowUtils.deleteWorkflow. Step and action queries return
 * empty collections until an id exists, and they resolve display names through a descriptor that
 * is loaded once by name and then cached.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.workflow.osworkflow.BsmWorkflow;
import com.cyteto.v20.workflow.osworkflow.OsWorkflowStep;
import com.cyteto.v20.workflow.osworkflow.SimpleWorkflowAction;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Workflow {

	private String name;
    /**
     * Null until the entry is started, so several queries and getId depend on whether it is set.
     */
    private Long id;
	private Application application;
	private BsmWorkflow osworkflow;
	/**
	 * Filled lazily by getDescriptor from the workflow name and reused afterwards.
	 */
	private WorkflowDescriptor descriptor;

	public Workflow( Application application,
	                 WorkflowContainer workflowContainer,
					 Configuration config,
                     String name ) {
		
		this.application = application;
		this.name = name;
		this.osworkflow = new BsmWorkflow( application, workflowContainer );
		osworkflow.setConfiguration( config );
        
	}
    
    
    public Workflow( Application application,
                    WorkflowContainer workflowContainer,
                    Configuration config,
                    String name,
                    String id ) {
        
        this(application, workflowContainer, config, name);
        // Long.valueOf throws NumberFormatException if the id text is not numeric, so the object
        // is never built with an unparsed id.
        this.id = Long.valueOf( id );
        
    }

	
	public String getId() {
		// Yields the text "null" while unstarted, because string concatenation turns a null id
		// into "null".
		return "" + id;
	}

	public synchronized void performAction( WorkflowAction action, ActionContext actionContext, Map inputs ) throws WorkflowException {
        
        // The action context must also be a WorkflowContext, or this cast throws
        // ClassCastException before any engine call.
        osworkflow.setContext( (WorkflowContext) actionContext );
        
        // The inputs map must be mutable, and any client_id entry already in it is overwritten.
        inputs.put("client_id", actionContext.getApplication().getClientId() );
        
		try {
		    
		    if( id == null ) {
                // The action must be a SimpleWorkflowAction with a numeric id. For example, id "3"
                // runs initial action 3, and the new entry id is stored so the next call goes to
                // doAction.
                id = new Long( osworkflow.initialize( name, Integer.parseInt( ( (SimpleWorkflowAction) action ).getId() ), inputs ) );
		    }else{
		        osworkflow.doAction( id, Integer.parseInt( ( (SimpleWorkflowAction) action ).getId() ), inputs );
		    }
            
            /* check if completed, then delete */
            if( osworkflow.getEntryState( id ) == WorkflowEntry.COMPLETED ) {
                // The entry state is read after either branch, so a single initial action that
                // completes the workflow still deletes it at once.
                OsWorkflowUtils.deleteWorkflow( actionContext.getApplication(), id );
            }
			
		} catch( com.opensymphony.workflow.WorkflowException ex ) {

            /* extract the root cause and provide that as the error message */
            String errorMessage = "";
            // The message prefers a BaseException's localized text, then the root cause's
            // toString, and finally the engine exception's own message.
            Throwable rootCause = ex.getRootCause();
            if( rootCause instanceof BaseException ) {
                errorMessage = ( (BaseException) rootCause ).getLocalizedMessage( application );
            }else if( rootCause != null ) {
                errorMessage = rootCause.toString();
            }else{
                errorMessage = ex.getMessage();
            }

			LocalizedString exceptionMessage =
				new LocalizedString( "Workflow", "Error in performing action: $0 $1",
									 action, errorMessage );

			// The engine exception is kept as the cause while the caller sees a localized message.
			throw new WorkflowException( exceptionMessage.toString( application ), ex );
		}
		
	}


	/**
	 * Compares by id text, so two unstarted workflows are equal.
	 */
	public boolean equals( Object o ) {
		
        if( !( o instanceof Workflow ) ) return false;
        return ( "" + id ).equals( ( (Workflow) o ).getId() );
        
	}

	public int hashCode() {
        
		// Based on the same id text as equals, so unstarted workflows share one hash.
		return getId().hashCode();
        
	}

	
    /**
     * Returns a set of current workflow steps.
	 *
     * @return Collection of WorkflowStep
     */
    public Collection getCurrentSteps() {

		// Steps are collected in a HashSet, so their engine order is not kept.
		Collection result = new HashSet();

		if( id != null ) {
	        List steps = osworkflow.getCurrentSteps( id );
    	    for( Iterator i = steps.iterator(); i.hasNext(); ) {
				Step step = (Step) i.next();
				// Each step's display name comes from the descriptor step with the same step id.
				WorkflowStep workflowStep = new OsWorkflowStep( step, getDescriptor().getStep( step.getStepId() ).getName() );
				result.add( workflowStep );
			}
		}

		return result;
    }

	
    /**
     * Returns a list of available actions.
	 *
     * @return Collection of WorkflowAction
     */
    public Collection getAvailableActions() {

		List result = new ArrayList();

		if( id != null ) {
	        // Null is passed as the inputs for the availability check.
	        int[] actionIds = osworkflow.getAvailableActions( id, null );
		    for( int i=0; i<actionIds.length; i++ ) {
				result.add( new SimpleWorkflowAction(
					actionIds[ i ],
					getDescriptor().getAction( actionIds[ i ] ).getName() ) );
			}
		}

		return result;
    }	

	
	/**
	 * The parameter shadows the id field and must be numeric text, or parseInt throws
	 * NumberFormatException.
	 */
	public WorkflowAction getAction( String id ) {

		int actionId = Integer.parseInt( id );
		return new SimpleWorkflowAction( actionId, getDescriptor().getAction( actionId ).getName() );
		
	}

    
    public WorkflowDescriptor getDescriptor() {
        // The descriptor is loaded on first use only, so later calls skip the engine lookup.
        if( descriptor == null ) {
            descriptor = osworkflow.getWorkflowDescriptor( name );
        }
        return descriptor;
    }

    public String getWorkflowName() {
        return name;
    }

}
