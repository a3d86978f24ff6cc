/*
 * Implementations hold one selection of workflow name, instance and step; the String setters find
 * the instance or step by id. start and stop throw InvalidStateException when the selection does
 * not allow the command, and WorkflowException when the workflow itself fails.
 */
package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.workflow.Workflow;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowStep;

/**
 * Higher level workflow debugging commands: start, stop, current workflow,
 * current workflow instance etc.
 */
public interface WorkflowAdmin {
  
  
  public String getCurrentWorkflowName();
  
  public void setCurrentWorkflowName( String name );
  
  
  public void startCurrentWorkflow() throws InvalidStateException, WorkflowException;
  
  public void stopCurrentWorkflow() throws InvalidStateException, WorkflowException;
  
  
  public Workflow getCurrentWorkflowInstance();
  
  public void setCurrentWorkflowInstance( Workflow workflow );
  
  public void setCurrentWorkflowInstance( String id );
  
  
  public WorkflowStep getCurrentStep();
  
  public void setCurrentStep( WorkflowStep step );
  
  public void setCurrentStep( String id );
  
  /**
   * id names one of the selected instance's actions.
   */
  public void performWorkflowAction( String id ) throws WorkflowException;
  
  public void deleteCurrentWorkflow();
  
}
