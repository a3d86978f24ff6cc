package com.cyteto.v20.workflow.osworkflow.functions;

import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.functions.AbstractFunction;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.opensymphony.workflow.WorkflowException;

/**
 * This function deletes a persistent property set of the entry associated with
 * the given workflow entry.
 * 
 */

public class DeletePropertySet extends AbstractFunction
{
    /**
     * @see com.cyteto.v20.workflow.functions.AbstractFunction#execute(ContextData)
     */
    public void execute( ContextData contextData )
        throws WorkflowException
    {
        // All work is done by OsWorkflowUtils.deletePropertySet on the given context data.
        OsWorkflowUtils.deletePropertySet( contextData );
    }
}
