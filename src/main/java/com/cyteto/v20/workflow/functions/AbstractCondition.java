/*
 * Adapts the OSWorkflow condition callback to a single abstract check on ContextData. The
 * three-map call bundles the transient variables, arguments and property set into one ContextData
 * and returns whatever the subclass decides.
 */
package com.cyteto.v20.workflow.functions;

import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public abstract class AbstractCondition
    implements Condition,WorkflowStandards {

	
	public boolean passesCondition( Map transientVars, Map args, PropertySet propertySet )
			throws WorkflowException {
		return passesCondition( new ContextData( transientVars, args, propertySet ) );
	}
	
	
	public abstract boolean passesCondition( ContextData contextData )
			throws WorkflowException;
}
