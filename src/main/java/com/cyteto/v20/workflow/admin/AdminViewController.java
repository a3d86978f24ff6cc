/*
 * Handles the admin screen's commands and builds the command strings its buttons carry.
 * actionPerformed itself handles workflow and instance selection, updating WorkflowAdmin and
 * redrawing AdminView, and then hands every event on to an ActionListenerHelper. start, stop,
 * delete, perform and reload are public handlers taking the event and its source view. Each
 * changes state through WorkflowAdmin and then calls update, so the screen follows the new state.
 */
package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.workflow.WorkflowException;

import java.awt.event.ActionEvent;

import org.apache.log4j.Logger;

public class AdminViewController implements ExtendedActionListener {
  
  private static Logger logger = Logger.getLogger( "bsm.workflow" );
  
  /**
   * Commands are a prefix followed by a name or id; for example, createInstanceSelectAction("42")
   * gives "actionEvent:SelectInstance_42".
   */
  private static final String ACTION_SELECT_WORKFLOW = "SelectWorkflow_";
  private static final String ACTION_SELECT_INSTANCE = "SelectInstance_";
  private static final String ACTION_PERFORM = "Perform_";
  
  private AdminView adminView;
  private WorkflowAdmin admin;
  private ActionListenerHelper eventHelper;
  
  
  public AdminViewController( AdminView adminView, WorkflowAdmin admin ) {
    this.adminView = adminView;
    this.admin = admin;
    eventHelper = new ActionListenerHelper( this );
  }
  
  
  public void actionPerformed( ActionEvent actionEvent ) throws Exception {
    
    String command = actionEvent.getActionCommand();
    
    // Commands are matched by prefix, and the selected workflow name or instance id is the rest of
    // the command.
    if ( command.startsWith( ACTION_SELECT_WORKFLOW ) ) {
      admin.setCurrentWorkflowName( StringUtils.after( command, ACTION_SELECT_WORKFLOW ) );
      adminView.update();
    } else if ( command.startsWith( ACTION_SELECT_INSTANCE ) ) {
      admin.setCurrentWorkflowInstance( StringUtils.after( command, ACTION_SELECT_INSTANCE ) );
      adminView.update();
    }
    
    // Every event, including the selection ones handled above, also goes to the helper; Perform_
    // commands are not matched in this method.
    eventHelper.actionPerformed( actionEvent );
    
  }
  
  
  public String createFactorySelectAction( String factory ) {
    return "actionEvent:" + ACTION_SELECT_WORKFLOW + factory;
  }
  
  public String createInstanceSelectAction( String id ) {
    return "actionEvent:" + ACTION_SELECT_INSTANCE + id;
  }
  
  public String createPerformAction( String id ) {
    return "actionEvent:" + ACTION_PERFORM + id;
  }
  
  
  public void start( ActionEvent actionEvent, View source ) throws Exception {
    // Failures are shown in the view, not rethrown. A WorkflowException shows its cause's message
    // when it has one, otherwise its own. An InvalidStateException, such as no selected or unknown
    // workflow, shows its localized description without logging. Any other exception is logged and
    // described. update runs only on success.
    try {
      admin.startCurrentWorkflow();
      adminView.update();
    } catch ( WorkflowException ex ) {
      logger.error( "Error starting workflow", ex );
      if ( ex.getCause() != null )
        adminView.getView().showError( ex.getCause().getMessage() );
      else
        adminView.getView().showError( ex.getMessage() );
    } catch ( InvalidStateException ex ) {
      adminView.getView().showError( ex.getDescription() );
    } catch ( Exception ex ) {
      logger.error( "Error starting workflow", ex );
      adminView.getView().showError( ExceptionUtils.describe( ex ) );
    }
  }
  
  public void stop( ActionEvent actionEvent, View source ) throws Exception {
    // Uses the same error handling as start.
    try {
      admin.stopCurrentWorkflow();
      adminView.update();
    } catch ( WorkflowException ex ) {
      logger.error( "Error stopping workflow", ex );
      if ( ex.getCause() != null )
        adminView.getView().showError( ex.getCause().getMessage() );
      else
        adminView.getView().showError( ex.getMessage() );
    } catch ( InvalidStateException ex ) {
      adminView.getView().showError( ex.getDescription() );
    } catch ( Exception ex ) {
      logger.error( "Error stopping workflow", ex );
      adminView.getView().showError( ExceptionUtils.describe( ex ) );
    }
  }
  
  
  public void delete( ActionEvent actionEvent, View source ) throws Exception {
    // Nothing is caught here, so any exception from the delete leaves this method.
    admin.deleteCurrentWorkflow();
    adminView.update();
  }
  
  
  /**
   * Takes the action of the given id on the selected instance; "Perform_2" takes action 2.
   */
  public void perform( ActionEvent actionEvent, View source, String id ) throws Exception {
    // Only WorkflowException is caught and shown; other exceptions propagate to the caller.
    try {
      admin.performWorkflowAction( id );
      adminView.update();
    } catch ( WorkflowException ex ) {
      logger.error( "Error performing workflow action", ex );
      adminView.getView().showError( ex.getMessage() );
    }
  }
  
  
  public void reload( ActionEvent actionEvent, View source ) throws Exception {
    // Only redraws, picking up instances and actions that changed elsewhere.
    adminView.update();
  }
  
}
