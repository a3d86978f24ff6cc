/*
 * Builds and shows the workflow admin screen and redraws it from the selection held in
 * WorkflowAdmin. The constructor creates an AdminViewController, loads the layout from
 * AdminView.rav, fills the view once and shows it; later redraws come from the controller calling
 * update after a selection or command. update lays out three tables: workflow names with the
 * current one first, the instances of the current workflow, and the actions the selected instance
 * can take. Each button carries an action string built by the controller, so clicks return to it.
 */
package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.LocalizedComparator;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.workflow.Ballot;
import com.cyteto.v20.workflow.ContextData;
import com.cyteto.v20.workflow.Workflow;
import com.cyteto.v20.workflow.WorkflowAction;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowFactory;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.standard.BallotsAndMail;

import java.awt.Color;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class AdminView implements InstantiatingComponent, ApplicationComponent {
  
  private View view;
  private Application application;
  private AdminViewController controller;
  private WorkflowAdmin admin;
  private RapidView rapidView;
  private VisualConfig visualConfig;
  private WorkflowContainer workflowContainer;
  
  
  public AdminView( Application application, WorkflowAdmin admin,
      WorkflowContainer workflowContainer, VisualConfig visualConfig ) {
    
    this.application = application;
    this.admin = admin;
    this.workflowContainer = workflowContainer;
    this.visualConfig = visualConfig;
    // The controller must exist before setup and update run, because both hand it to the view or
    // ask it for action strings.
    controller = new AdminViewController( this, admin );
    // setup creates view and rapidView, which update needs, so it has to come first.
    setup();
    update();
    view.setActionListener( controller );
    application.show( view );
    
  }
  
  
  private void setup() {
    
    view = application.getViewManager().createView( new Gui5Ref( AdminView.class ) );
    try {
      rapidView = new RapidView( application, this, "AdminView.rav" );
    } catch ( IOException ex ) {
      application.log( ex );
      // A missing or unreadable layout file makes the constructor fail, since no screen can be
      // built without it.
      throw new RuntimeException( "Cannot load view definition file 'AdminView.rav'" );
    }
    view.setActionListener( controller );
    
  }
  
  
  /**
   * Rebuilds the whole view: workflow names, then the instances of the
   * currently selected workflow.
   */
  public void update() {
    
    // Clearing and reinstalling the layout means each update starts from the static layout and
    // adds every row again.
    view.clear();
    rapidView.install( view );
    
    Geometry g = new Geometry( 1, 1, 0, 0 );
    g = new Geometry( 1, 1, 0, 0 );
    String currentWorkflowName = admin.getCurrentWorkflowName();
    
    // The current workflow is listed first in the selected colour, but only if its factory still
    // exists; the two newLine calls leave a gap before the other names.
    if ( currentWorkflowName != null ) {
      WorkflowFactory factory = workflowContainer.getWorkflowFactory( currentWorkflowName );
      if ( factory != null ) {
        String action = controller.createFactorySelectAction( currentWorkflowName );
        createSelectionLine( g, currentWorkflowName, action, "WorkflowTable",
            visualConfig.getSelectedColor() );
        g = g.newLine().newLine();
      }
    }
    
    // choice of workflow names
    SortedSet<String> names = new TreeSet<String>( new LocalizedComparator( application, "Document" ) );
    List<WorkflowConfig> configs = workflowContainer.getAvailableWorkflowConfigs();
    for ( WorkflowConfig config : configs )
      names.add( config.getName() );
    for ( String workflowName : names ) {
      // The current workflow is skipped here because it is already shown at the top.
      if ( currentWorkflowName == null || !currentWorkflowName.equals( workflowName ) ) {
        String action = controller.createFactorySelectAction( workflowName );
        createSelectionLine( g, workflowName, action, "WorkflowTable",
            alternate( g.getY() ) );
        g = g.newLine();
      }
    }
    
    if ( currentWorkflowName != null ) {
      
      WorkflowFactory factory = workflowContainer.getWorkflowFactory( currentWorkflowName );
      if ( factory != null ) {
        
        // The instance table starts again at the first row.
        g = new Geometry( 1, 1, 0, 0 );
        
        // list instances for current workflow factory
        Workflow currentInstance = admin.getCurrentWorkflowInstance();
        Collection instances = factory.getWorkflowInstances();
        
        // one instance is selected per default
        if ( currentInstance == null && instances.size() > 0 ) {
          currentInstance = ( Workflow ) instances.iterator().next();
          admin.setCurrentWorkflowInstance( currentInstance );
        }
        
        BallotManager ballotManager = application.getComponentOfType( BallotManager.class );
        
        Iterator i = instances.iterator();
        while ( i.hasNext() ) {
          Workflow instance = ( Workflow ) i.next();
          // The id must be numeric: it is parsed as a long to build a DateTime, which is shown
          // before the id itself.
          String description = new DateTime( Long.parseLong( instance.getId() ) ).toString()
              + ", " + instance.getId();
          // append the short message of the first ballot that can be described
          for ( Ballot ballot : ballotManager.getWorkflowBallots( instance.getId() ) ) {
            try {
              ContextData contextData = new ContextData( application, ballot );
              description += ", " + BallotsAndMail.createWorkflowShortMessage( contextData, true );
            } catch ( Exception e ) {
              continue;
            }
            break;
          }
          String action = controller.createInstanceSelectAction( instance.getId() );
          Color color = alternate( g.getY() );
          // The selected instance's colour overrides the alternating shading.
          if ( currentInstance != null && instance.equals( currentInstance ) )
            color = visualConfig.getSelectedColor();
          createSelectionLine( g, description, action, "InstanceTable", color );
          g = g.newLine();
        }
        
        // the actions the selected instance can take now
        if ( currentInstance != null ) {
          g = new Geometry( 1, 1, 0, 0 );
          for ( Object workflowAction : currentInstance.getAvailableActions() ) {
            String action = controller.createPerformAction( ( ( WorkflowAction ) workflowAction ).getId() );
            createSelectionLine( g, ( ( WorkflowAction ) workflowAction ).getName(), action, "ActionTable", alternate( g.getY() ) );
            g = g.newLine();
          }
        }
        
      }
      
    }
    
    // Redisplay after all components are added, so the view shows the complete rebuild.
    view.redisplay();
    
  }
  
  
  /**
   * Adds a button cell followed by a label cell in the same colour; without an action only the
   * label is added. Reassigning g changes only this method's reference, so callers move to the
   * next row with newLine.
   */
  private void createSelectionLine( Geometry g, String description, String action,
      String table, Color color ) {
    if ( action != null ) {
      ViewComponent c = view.addButton( g = g.next(), null, "perform_b1_blue_16.gif",
          application.getCaption( "Select" ), action, table );
      c.setBackgroundColor( color );
    }
    ViewComponent c = view.addLabel( g = g.next(), description, table );
    c.setBackgroundColor( color );
  }
  
  public View getView() {
    return view;
  }
  
  
  /**
   * Shades rows alternately by their y value: for example, y = 2 gives Shaded1 and y = 3 gives
   * Shaded2.
   */
  private Color alternate( int y ) {
    return y % 2 == 0 ? visualConfig.getShaded1Color() : visualConfig.getShaded2Color();
  }
  
}
