package com.cyteto.v20.workflow.osworkflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.basic.BasicWorkflow;

/**
 * BSM-specific workflow engine
 *
 */
public class BsmWorkflow extends BasicWorkflow {


    /**
     * Ctor.
     * 
     * @param application
     * @param workflowContainer 
     */
    public BsmWorkflow( Application application, WorkflowContainer workflowContainer )
    {

        // The name passed to BasicWorkflow is a fixed placeholder, and the application and
        // container arguments are not used here.
        super( "dummy" );

    }


    /**
     * Override super's protected method so that we can call it from outside
     * 
     * @see com.opensymphony.workflow.spi.AbstractWorkflow#setContext(com.opensymphony.workflow.WorkflowContext)
     */
    public void setContext( WorkflowContext context )
    {

        // The inherited context field is public through this method, so the context can be swapped
        // between calls. That also means the engine is not isolated per caller when one instance
        // is shared.
        this.context = context;

    }


}
