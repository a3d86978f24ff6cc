package com.cyteto.v20.workflow.osworkflow;

import com.cyteto.v20.workflow.WorkflowStep;
import com.opensymphony.workflow.spi.Step;

/**
 * A current step of a workflow entry of the engine, with the step name from the descriptor.
 */
public class OsWorkflowStep implements WorkflowStep
{

    private Step step;
    private String name;


    public OsWorkflowStep( Step step, String name )
    {
        this.step = step;
        this.name = name;
    }


    public String getId()
    {
        return String.valueOf( step.getEntryId() );
    }


    public String getStepId()
    {
        return String.valueOf( step.getStepId() );
    }


    public String getName()
    {
        return name;
    }

}
