/*
 * Holds the collaborators of one call made through the BSM facade and gives them to workflow code
 * through two interfaces: the BSM ActionContext and OSWorkflow's WorkflowContext. Everything
 * except the dialog application is fixed by the constructor and returned unchanged by the getters.
 * performAction passes this same object into Workflow.performAction, so the action runs against
 * these collaborators. For OSWorkflow, getCaller reports the calling user's id as text, and
 * setRollbackOnly is accepted but has no effect.
 */
package com.cyteto.v20.workflow.osworkflow;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.UserManager;
import com.cyteto.v20.workflow.Workflow;
import com.cyteto.v20.workflow.WorkflowAction;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.opensymphony.workflow.WorkflowContext;

import java.util.Map;

/**
 * Implements the user context within the scope of actions called
 * via the BSM facade.
 *
 */
public class BsmActionContext implements ActionContext, ApplicationComponent, WorkflowContext
{

    /**
     * Serialization helper
     */
    private static final long serialVersionUID = 1L;

    private Application application;
    /**
     * Not set by the constructor, so it stays null until setDialogApplication is called.
     */
    private Application dialogApplication;
    private UserManager userManager;
    private BallotManager ballotManager;
    /**
     * Must be non-null before getCaller is used, because getCaller dereferences it.
     */
    private WorkflowUser callingUser;
    private WorkflowContainer workflowContainer;


    /**
     * Ctor.
     * @param callingUser  the calling user.
     */
    public BsmActionContext(
        Application application,
        UserManager userManager,
        BallotManager ballotManager,
        WorkflowUser callingUser,
        WorkflowContainer workflowContainer
    )
    {

        this.application = application;
        this.userManager = userManager;
        this.ballotManager = ballotManager;
        this.callingUser = callingUser;
        this.workflowContainer = workflowContainer;

    }


    /**
     * @see com.cyteto.v20.workflow.ActionContext#getApplication()
     */
    public Application getApplication()
    {

        return application;

    }


    /**
     * @see com.cyteto.v20.workflow.ActionContext#getUserManager()
     */
    public UserManager getUserManager()
    {

        return userManager;

    }


    /**
     * @see com.cyteto.v20.workflow.ActionContext#getBallotManager()
     */
    public BallotManager getBallotManager()
    {

        return ballotManager;

    }


    /**
     * @see com.cyteto.v20.workflow.ActionContext#getCallingUser()
     */
    public WorkflowUser getCallingUser() throws WorkflowException
    {

        // Declares WorkflowException, but here it only returns the stored user.
        return callingUser;

    }


    /**
     * @see com.cyteto.v20.application.components.ApplicationComponent#getWorkflowContainer()
     */
    public WorkflowContainer getWorkflowContainer()
    {

        return workflowContainer;

    }


    /**
     * @see com.cyteto.v20.application.components.ApplicationComponent#performAction(Workflow, WorkflowAction, Map)
     */
    public void performAction(
            Workflow workflow,
            WorkflowAction action,
            Map inputs
    )
        throws com.cyteto.v20.workflow.WorkflowException
    {

        // Passing this as the context lets the action reach the same application, managers and
        // calling user that this object holds.
        workflow.performAction( action, this, inputs );

    }


    /**
     * Returns the name of the caller
     *
     * @return  the name of the caller
     * @see com.opensymphony.workflow.WorkflowContext#getCaller()
     */
    public String getCaller()
    {

        // String concatenation turns the id into text whatever its type, because OSWorkflow
        // identifies callers by a String.
        return "" + callingUser.getId();

    }


    /**
     * @see com.opensymphony.workflow.WorkflowContext#setRollbackOnly()
     */
    public void setRollbackOnly()
    {
        // nothing to do
    }


    /**
     * @return  the dialogApplication
     */
    public Application getDialogApplication()
    {

        return dialogApplication;

    }


    /**
     * @param dialogApplication  the dialogApplication to set
     */
    public void setDialogApplication( Application dialogApplication )
    {

        this.dialogApplication = dialogApplication;

    }

}
