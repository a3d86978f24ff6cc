/*
 * Deletes the ballots tied to the function's workflow entry by passing the context data to
 * OsWorkflowUtils.deleteBallots, which does the actual work.
 */
package com.cyteto.v20.workflow.osworkflow.functions;

import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.WorkflowStandards;
import com.cyteto.v20.workflow.functions.AbstractFunction;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.workflow.WorkflowException;

/**
 * This function deletes ballots associated with the workflow entry.
 * 
 */

public class DeleteBallots extends AbstractFunction 
                           implements WorkflowStandards
{
    /**
     * @see com.cyteto.v20.workflow.functions.AbstractFunction#execute(ContextData)
     */
    public void execute( ContextData contextData )
        throws WorkflowException
    {
        // The ballot lookup and deletion rules live in the shared helper.
        OsWorkflowUtils.deleteBallots( contextData );
    }
}
