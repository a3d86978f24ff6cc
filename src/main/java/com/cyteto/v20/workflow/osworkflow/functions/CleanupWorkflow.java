/*
 * Cleans up the workflow entry for the function's context data by delegating to
 * OsWorkflowUtils.cleanupWorkflow.
 */
package com.cyteto.v20.workflow.osworkflow.functions;

import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.functions.AbstractFunction;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.workflow.WorkflowException;

/**
 * Cleans up the workflow entry of the given context.
 *
 */

public class CleanupWorkflow extends AbstractFunction
                             implements WorkflowStandards
{
    /**
     * @see com.cyteto.v20.workflow.functions.AbstractFunction#execute(ContextData)
     */
    public void execute( ContextData contextData )
        throws WorkflowException
    {
        // All cleanup logic sits in the shared helper, so changes to what gets cleaned belong
        // there.
        OsWorkflowUtils.cleanupWorkflow( contextData );
    }
}
