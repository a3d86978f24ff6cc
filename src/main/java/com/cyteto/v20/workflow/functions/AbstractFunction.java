/*
 * Serves as the base for OSWorkflow function providers. The framework's three-argument execute
 * wraps its maps into a ContextData and calls the subclass's execute. Helper methods resolve users
 * and groups through the context's user manager, using the application's client id. They rethrow
 * this package's own WorkflowException as AdapterWorkflowException, so the failure fits the
 * OSWorkflow-facing throws clause.
 */
package com.cyteto.v20.workflow.functions;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.UserAndGroupId;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.cyteto.v20.workflow.osworkflow.AdapterWorkflowException;
import com.cyteto.v20.workflow.osworkflow.BsmActionContext;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public abstract class AbstractFunction
    implements FunctionProvider,WorkflowStandards {

	public abstract void execute( ContextData contextData )
			throws WorkflowException;
	
	
	/**
	 * Looks up the user in two steps: the argument names a transient variable, and that variable
	 * holds the numeric user id as a string. For example, an argument "owner" can name a variable
	 * holding "42", which resolves to user 42.
	 */
	public WorkflowUser getWorkflowUser( ContextData contextData, String arg )
			throws WorkflowException {
		try {
			String userVar = contextData.getArg( arg );
			String userId = (String) contextData.getTransientVars().get( userVar );
			return contextData.getContext().getUserManager().getUser(
						contextData.getApplication().getClientId(),
						new UserAndGroupId( Value.toInt( userId ) ) );
		} catch( com.cyteto.v20.workflow.WorkflowException ex ) {
			throw new AdapterWorkflowException( ex );
		}
	}
	
	
	/**
	 * Reads the user id from the property set's employee entry instead of from the arguments.
	 * Being static, it needs no function instance.
	 */
	public static WorkflowUser getWorkflowUser( PropertySet propertySet, BsmActionContext context )
	        throws WorkflowException {
		try {
			String userId = propertySet.getString( "employee" );
			return context.getUserManager().getUser(
					context.getApplication().getClientId(),
					new UserAndGroupId( Value.toInt( userId ) ) );
		} catch( com.cyteto.v20.workflow.WorkflowException ex ) {
			throw new AdapterWorkflowException( ex );
		}
	}

	
	/**
	 * Resolves a group by name for the application's client id, passing deep through to the user
	 * manager unchanged.
	 */
	public WorkflowUserGroup getWorkflowUserGroup( String groupName, boolean deep, BsmActionContext context )
			throws WorkflowException				
	{
		return context.getUserManager().getUserGroupByName( context.getApplication().getClientId(), groupName, deep );
	}
	
	

	public void execute( Map transientVars, Map args, PropertySet propertySet )
			throws WorkflowException
	{
		execute( new ContextData( transientVars, args, propertySet ) );
	}
	
	/**
	 * A helper function for other function provider to retrieve users.
	 */
	public WorkflowUser getWorkflowUser(String attribute, BsmActionContext context, Map args, Map transientVars )
			throws WorkflowException {
		try {
			// Uses the same two-step lookup as the ContextData variant, but reads the argument
			// through OsWorkflowUtils with this function as the owner.
			String userVar = OsWorkflowUtils.getArg(this, args, attribute);
			
			String userId = (String) transientVars.get( userVar );
			return context.getUserManager().getUser(
					context.getApplication().getClientId(),
					new UserAndGroupId( Value.toInt( userId ) ) );
		}
		catch( com.cyteto.v20.workflow.WorkflowException ex ) {
			throw new AdapterWorkflowException( ex );
		}
	}	
}
