/*
 * Creates the ballot manager screen, taking the ballot manager, action context and workflow
 * container from the application's components. The document-based method first wraps the document
 * as a ballot and returns the current view if that fails; its constructor does not show the view.
 * The static method uses the constructor that shows the view before it is returned.
 */
package com.cyteto.v20.workflow.ballot.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.persistence.DocumentBasedBallot;

public class BallotManagerViewCreator
    implements
        DefaultViewCreator {


  public BallotManagerViewCreator() {
  }


  /**
   * A WorkflowException raised while wrapping the document is shown to the user, and the current
   * view is returned so the screen stays where it was.
   */
  @Override
  public View createView( Application application, Document document ) {

    try {

      BallotManager manager =
          application.getComponentOfType( BallotManager.class );

      DocumentBasedBallot
          ballot =
          new DocumentBasedBallot(
              manager,
              application.getComponentOfType( UserManager.class ),
              document );

      ActionContext
          actionContext =
          application.getComponentOfType( ActionContext.class );

      WorkflowContainer
          workflowContainer =
          application.getComponentOfType( WorkflowContainer.class );

      return
          new BallotManagerView(
              application,
              manager,
              actionContext,
              ballot,
              workflowContainer ).getView();

    } catch (
        WorkflowException ex ) {

      application.show( ex );

      return application.getCurrentView();

    }

  }


  public static View createView( Application application ) {

    BallotManager manager =
        application.getComponentOfType( BallotManager.class );

    ActionContext actionContext =
        application.getComponentOfType( ActionContext.class );

    WorkflowContainer
        workflowContainer =
        application.getComponentOfType( WorkflowContainer.class );

    return
        new BallotManagerView(
            application,
            manager,
            actionContext,
            workflowContainer ).getView();

  }


}
