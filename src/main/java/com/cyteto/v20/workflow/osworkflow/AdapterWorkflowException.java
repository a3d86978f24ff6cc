package com.cyteto.v20.workflow.osworkflow;

import com.opensymphony.workflow.WorkflowException;

/**
 * Adapter exception for wrapping BSM exceptions in the context of the OSWorkflow framework
 */
public class AdapterWorkflowException extends WorkflowException
{


    /**
     * Serialization helper
     */
    private static final long serialVersionUID = 1L;


    /**
     * Ctor
     * @param ex  the BSM exception to wrap
     */
    public AdapterWorkflowException( com.cyteto.v20.workflow.WorkflowException ex )
    {

        // Only the message and the cause are carried over, so the wrapped BSM exception itself is
        // not the cause of this exception and its type and stack trace are not kept.
        super( ex.getMessage(), ex.getCause() );

    }


}
