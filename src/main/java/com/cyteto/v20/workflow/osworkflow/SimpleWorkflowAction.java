package com.cyteto.v20.workflow.osworkflow;

import com.cyteto.v20.workflow.WorkflowAction;

/**
 * A workflow action given by the engine's numeric action id and its name.
 */
public class SimpleWorkflowAction implements WorkflowAction
{

    private int id;
    private String name;


    public SimpleWorkflowAction( int id, String name )
    {
        this.id = id;
        this.name = name;
    }


    public String getId()
    {
        return String.valueOf( id );
    }


    public String getName()
    {
        return name;
    }


    public String toString()
    {
        return name + " (" + id + ")";
    }

}
