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

        // The message and its cause, the root cause Workflow.performAction reports, are carried
        // over; the wrapped BSM exception itself becomes the cause, so its type and stack trace
        // are kept.
        super( ex.getMessage(), ex.getCause() );
        initCause( ex );

    }


}
