/*
 * Copies a value from the persistent property set into transientVars. The "sourceName" and
 * "targetName" arguments choose the source and the target, and OsWorkflowUtils.map does the
 * copying.
 */
package com.cyteto.v20.workflow.osworkflow.functions;

import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
 * Sets transient values in the map transientVars
 * from persistent values
 * 
 *
 */

public class PersistentToTransient implements FunctionProvider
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
            
            // This call differs from TransientToPersistent only in the final flag, true here and
            // false there, so that flag picks the copy direction.
            OsWorkflowUtils.map( sourceName,
                                 targetName,
                                 transientVars, 
                                 ps,
                                 true );
        }
        catch ( PropertyException ex )
        {
            // PropertyException from the property set is wrapped so that callers only see
            // WorkflowException.
            throw new WorkflowException( "Cannot store persistent variable " +
                                         "in transient storage",
                                         ex );
        }
    }    
}
