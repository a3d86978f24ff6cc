/*
 * Keeps the admin's selection of workflow name, instance and step, and carries out commands on it.
 * Selecting a different name clears the instance and step, and selecting a different instance
 * clears the step, so a change higher up drops the lower selections. Start creates an instance
 * from the named factory and runs its initial action. Stop cancels the instance through
 * OsWorkflowUtils and delete removes it from the datastore store; both then clear the selected
 * instance.
 */
package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.Workflow;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowFactory;
import com.cyteto.v20.workflow.WorkflowStep;
import com.cyteto.v20.workflow.osworkflow.SimpleWorkflowAction;
import com.cyteto.v20.workflow.osworkflow.persistence.DatastoreBasedWorkflowStore;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DefaultWorkflowAdmin implements WorkflowAdmin, ApplicationComponent {
  
  private WorkflowContainer workflowContainer;
  private ActionContext defaultActionContext;
  private DatastoreBasedWorkflowStore workflowStore;
  
  private String currentWorkflowName;
  private Workflow currentWorkflowInstance;
  private WorkflowStep currentStep;
  
  
  public DefaultWorkflowAdmin( WorkflowContainer workflowContainer,
      ActionContext defaultActionContext, DatastoreBasedWorkflowStore workflowStore ) {
    this.workflowContainer = workflowContainer;
    this.defaultActionContext = defaultActionContext;
    this.workflowStore = workflowStore;
  }
  
  
  public String getCurrentWorkflowName() {
    return currentWorkflowName;
  }
  
  public void setCurrentWorkflowName( String currentWorkflowName ) {
    // Re-selecting the same name keeps the instance and step; any other value, including null,
    // replaces the name and clears both.
    if ( this.currentWorkflowName == null ||
        !this.currentWorkflowName.equals( currentWorkflowName ) ) {
      this.currentWorkflowName = currentWorkflowName;
      currentWorkflowInstance = null;
      currentStep = null;
    }
  }
  
  public void startCurrentWorkflow() throws InvalidStateException, WorkflowException {
    
    // Both a missing name and a name without a factory are reported as InvalidStateException,
    // which the controller shows without logging.
    if ( currentWorkflowName == null )
      throw new InvalidStateException(
          new LocalizedString( "Workflow", "No workflow selected" ) );
    
    WorkflowFactory factory = workflowContainer.getWorkflowFactory( currentWorkflowName );
    if ( factory == null )
      throw new InvalidStateException(
          new LocalizedString( "Workflow", "Workflow '$0' does not exist", currentWorkflowName ) );
    
    // The new instance is not selected here; it is run through action 1, "Init", with empty inputs
    // and the default action context.
    Workflow workflow = factory.createInstance();
    
    // the new instance is started by performing its initial action
    workflow.performAction(
        new SimpleWorkflowAction( Integer.parseInt( "1" ), "Init" ),
        defaultActionContext, new HashMap<String, Object>() );
    
  }
  
  
  /**
   * Cancels the selected instance: its cancel actions run, its ballots and the instance go; then
   * no instance is selected.
   */
  public void stopCurrentWorkflow() throws InvalidStateException, WorkflowException {
    
    if ( currentWorkflowName == null || currentWorkflowInstance == null )
      throw new InvalidStateException(
          new LocalizedString( "Workflow", "No workflow selected" ) );
    
    // Cancels by instance id through the application taken from the default action context.
    OsWorkflowUtils.cancelWorkflow( defaultActionContext.getApplication(), currentWorkflowInstance.getId() );
    currentWorkflowInstance = null;
    
  }
  
  
  public Workflow getCurrentWorkflowInstance() {
    return currentWorkflowInstance;
  }
  
  
  public void setCurrentWorkflowInstance( Workflow currentWorkflowInstance ) {
    // Follows the same rule as the name setter: the step is kept only when the equal instance is
    // set again.
    if ( this.currentWorkflowInstance == null ||
        !this.currentWorkflowInstance.equals( currentWorkflowInstance ) ) {
      this.currentWorkflowInstance = currentWorkflowInstance;
      currentStep = null;
    }
  }
  
  
  public void setCurrentWorkflowInstance( String id ) {
    // Looks the instance up through the container by id within the current workflow name, then
    // applies the rule above.
    setCurrentWorkflowInstance( workflowContainer.recreateWorkflow( id, currentWorkflowName ) );
  }
  
  
  public WorkflowStep getCurrentStep() {
    return currentStep;
  }
  
  
  public void setCurrentStep( WorkflowStep currentStep ) {
    this.currentStep = currentStep;
  }
  
  
  public void setCurrentStep( String id ) {
    // Works only with a selected workflow that has a factory and a selected instance. It searches
    // the instance's current steps for a matching id; with no match, the step is left as it was.
    if ( currentWorkflowName != null &&
        workflowContainer.getWorkflowFactory( currentWorkflowName ) != null &&
        currentWorkflowInstance != null ) {
      Collection<?> currentSteps = currentWorkflowInstance.getCurrentSteps();
      Iterator<?> i = currentSteps.iterator();
      while ( i.hasNext() ) {
        WorkflowStep step = ( WorkflowStep ) i.next();
        if ( step.getId().equals( id ) ) {
          currentStep = step;
          break;
        }
      }
    }
  }
  
  
  public void performWorkflowAction( String id ) throws WorkflowException {
    // Requires a selected instance. The action is looked up by id on that instance and performed
    // with empty inputs and the default action context.
    Map<String, Object> inputs = new HashMap<String, Object>();
    currentWorkflowInstance.performAction(
        currentWorkflowInstance.getAction( id ),
        defaultActionContext, inputs );
  }
  
  
  public void deleteCurrentWorkflow() {
    // The instance id is converted to a long for the store; the selection is then cleared.
    workflowStore.deleteWorfklow( Value.toLong( currentWorkflowInstance.getId() ) );
    currentWorkflowInstance = null;
  }
  
}
