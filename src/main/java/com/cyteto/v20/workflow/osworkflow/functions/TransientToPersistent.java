/*
 * Copies a value from transientVars into the persistent property set. The "sourceName" and
 * "targetName" arguments choose the source and the target, and OsWorkflowUtils.map does the
 * copying, so the value outlives the current transition.
 */
package com.cyteto.v20.workflow.osworkflow.functions;

import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
 * Sets persistent values from transient values
 * 
 *
 */

public class TransientToPersistent implements FunctionProvider
{
    public void execute( Map transientVars,
                         Map args,
                         PropertySet ps ) 
        throws WorkflowException
    {
        try
        {
            String sourceName = (String) args.get( "sourceName" );
            String targetName = (String) args.get( "targetName" );
            
            // The false flag is what distinguishes this direction from PersistentToTransient,
            // which calls the same helper with true.
            OsWorkflowUtils.map( sourceName,
                                 targetName,
                                 transientVars, 
                                 ps,
                                 false );
        }
        catch ( PropertyException ex )
        {
            // A PropertyException, for example when the property set cannot store the value,
            // reaches the engine as a WorkflowException.
            throw new WorkflowException( "Cannot store transient variable " +
                                         "in persistent storage",
                                         ex );
        }
    }
}
