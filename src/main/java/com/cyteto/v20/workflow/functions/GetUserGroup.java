/*
 * Provides a workflow function that looks up a user group by its name argument and stores the
 * group in the transient variable named by the variable argument.
 */
package com.cyteto.v20.workflow.functions;

import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.opensymphony.workflow.WorkflowException;

import org.apache.log4j.Logger;

public class GetUserGroup
    extends AbstractFunction
    implements WorkflowStandards {

	private static Logger logger = Logger.getLogger( "bsm.workflow" );
	
	private static final boolean DEFAULT_DEEP = false;
	
	
	public GetUserGroup() {
	}
	
	
	public void execute( ContextData contextData )
			throws WorkflowException {

		String groupName = contextData.getArg( "name" );
		String deepVar = contextData.getArg( "deep" );
		boolean deep = DEFAULT_DEEP;
		// Boolean.valueOf yields true only for "true" in any letter case, so a value such as "yes"
		// turns deep off.
		if ( deepVar != null ) {
			deep = Boolean.valueOf( deepVar).booleanValue();
		}
		String variable = contextData.getArg( "variable" );
		
		WorkflowUserGroup userGroup =
			getWorkflowUserGroup( groupName, deep, contextData.getContext() );
		
		// A missing group is only logged: the variable stays unset and the workflow carries on.
		if ( userGroup == null ) {
			logger.error( "Usergroup '" + groupName + "' does not exists" );
		} else {
			contextData.getTransientVars().put( variable, userGroup );
		}
	}
}
