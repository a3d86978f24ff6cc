/*
 * Starts workflow instances, with or without confirmation dialogs first. startWorkflow resolves
 * the workflow class and checks whether it has already started. If it has and a dialog application
 * is given, it shows a confirmation dialog whose OK handler, oK, continues through
 * startWorkflowImpl; otherwise it calls startWorkflowImpl directly. startWorkflowImpl either hands
 * over to a comment-on-init dialog or starts at once through startWorkflowNoDialog.
 * startWorkflowNoDialog performs the "Init" action on a new instance and reports the outcome to
 * the AfterWorkflowStart callback. The confirmation dialog carries its arguments in keyed data
 * that oK reads back, so the keys in both places must match.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.dialog.DisplayDuration;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowFactory;
import com.cyteto.v20.workflow.WorkflowStarting;
import com.cyteto.v20.workflow.gui.WorkflowCommentOnInit;
import com.cyteto.v20.workflow.osworkflow.SimpleWorkflowAction;

import java.awt.event.ActionEvent;
import java.util.Map;

public class WorkflowStartingImpl implements WorkflowStarting {
    
    private Application application;
    private WorkflowContainer workflowContainer;
    
    /**
     * Listener handed to the confirmation dialog in startWorkflow; oK and cancel below handle that
     * dialog's views, which is why oK casts its view to SimpleInputDialog.
     */
    private ActionListenerHelper actionHelper = new ActionListenerHelper(this);
    
    public WorkflowStartingImpl(
            Application application,
            WorkflowContainer workflowContainer) {

        this.application = application;
        this.workflowContainer = workflowContainer;
        
    }

    @Override
    public void startWorkflowNoDialog(
            final WorkflowConfig workflowConfig,
            final Map<String, Object> argsMap,
            final AfterWorkflowStart afterWorkflowStart) {

        // Passes a null dialog application, so the shared action context's dialog application is
        // left as it is.
        startWorkflowNoDialog(
                workflowConfig,
                argsMap,
                afterWorkflowStart,
                null);

    }

    @Override
    public void startWorkflowNoDialog(
            final WorkflowConfig workflowConfig,
            final Map<String, Object> argsMap,
            final AfterWorkflowStart afterWorkflowStart,
            final Application dialogApplication) {

        WorkflowFactory workflowFactory = null;

        // The factory is looked up by the config name only, while startWorkflow may resolve the
        // class through an alternative name.
        workflowFactory = workflowContainer.getWorkflowFactory(workflowConfig.getName());

        // The action context is a component of the application, so setting a dialog application on
        // it below affects that shared context.
        ActionContext actionContext = application.getComponentOfType(ActionContext.class);

        if (dialogApplication != null) {

            actionContext.setDialogApplication(dialogApplication);

        }

        try {

            // Each call creates a fresh instance and performs action id 1 named "Init" with the
            // caller's arguments.
            workflowFactory.createInstance().performAction(new SimpleWorkflowAction(Integer.parseInt("1"), "Init"), actionContext, argsMap);
            // wasStarted is reached only if performAction returned without throwing.
            afterWorkflowStart.wasStarted();

        } catch(WorkflowException ex) {

            // Only WorkflowException leads to wasCancelled; any other exception propagates and
            // neither callback method runs.
            application.log(ex);
            afterWorkflowStart.wasCancelled();

        }

    }
    
    @Override
    public void startWorkflow(
            final Application dialogApplication,
            final WorkflowConfig workflowConfig,
            final Map<String, Object> argsMap,
            final AfterWorkflowStart afterWorkflowStart) {
        
        WorkflowClass workflowClass = null;
        
        // A non-blank alternative class name takes precedence; for example, "  " trims to length 0
        // and falls back to the config name.
        if (workflowConfig.getAlternativeWorkflowClassName() != null && workflowConfig.getAlternativeWorkflowClassName().trim().length() > 0) {
            
            workflowClass = workflowContainer.getWorkflowClassByName(workflowConfig.getAlternativeWorkflowClassName());
            
        } else {
            
            workflowClass = workflowContainer.getWorkflowClassByName(workflowConfig.getName());
            
        }

        // The already-started check runs only with a dialog application; without one, the workflow
        // is started directly whatever its state.
        if (dialogApplication != null && workflowClass.hasStarted(dialogApplication, argsMap)) {
            
            // The caption is wrapped in an HTML font tag so the question is shown in red.
            SimpleInputDialog simpleInputDialog = new SimpleInputDialog(
                    "<font color=\"#ff0000\">" + application.getCaption("Workflow", "Workflow has already been started, continue?") + "</font>",
                    new Document(dialogApplication),
                    actionHelper);
            
            // These keys must match the ones oK reads, since the dialog is the only carrier of the
            // arguments between the two calls.
            simpleInputDialog.putData("workflowConfig", workflowConfig);
            simpleInputDialog.putData("argsMap", argsMap);
            simpleInputDialog.putData("afterWorkflowStart", afterWorkflowStart);
            
            dialogApplication.show(simpleInputDialog);
            
        } else {
        
            startWorkflowImpl(
                    dialogApplication,
                    workflowConfig,
                    argsMap,
                    afterWorkflowStart);
        
        }

    }

    private void startWorkflowImpl(
            final Application dialogApplication,
            final WorkflowConfig workflowConfig,
            final Map<String, Object> argsMap,
            final AfterWorkflowStart afterWorkflowStart) {
        
        if (dialogApplication != null && workflowConfig.getCommentOnInit()) {

            // When comments are required on init, this method does not start anything itself; the
            // dialog receives this object and the callback, and starting is left to it.
            dialogApplication.show(new WorkflowCommentOnInit(
                    dialogApplication,
                    workflowConfig,
                    argsMap,
                    this,
                    afterWorkflowStart));

        } else {

            startWorkflowNoDialog(
                    workflowConfig,
                    argsMap,
                    afterWorkflowStart,
                    dialogApplication);
            
            // The message appears only after startWorkflowNoDialog has returned, and only when
            // there is a dialog application and the config asks for it.
            if (dialogApplication != null && workflowConfig.getShowStartingMessage()) {
            
                Message.show(
                        dialogApplication.getCurrentView(),
                        new Message(
                                Severity.Info,
                                Loc.name("Workflow").append(": ", Phrase.wasStarted(Loc.name(workflowConfig.getCaption(false)))),
                                DisplayDuration.LONG));
            
            }

        }
        
    }
    
    /**
     * Runs when the user confirms restarting an already started workflow; it rebuilds the
     * arguments from the dialog's data and uses the dialog's user application instead of the
     * field.
     */
    public void oK(ActionEvent actionEvent, View view) {
        
        SimpleInputDialog simpleInputDialog = (SimpleInputDialog)view;
        
        Application application = view.getUserApplication();
        
        WorkflowConfig workflowConfig = (WorkflowConfig)simpleInputDialog.getData("workflowConfig");
        Map<String, Object> argsMap = (Map<String, Object>)simpleInputDialog.getData("argsMap");
        AfterWorkflowStart afterWorkflowStart = (AfterWorkflowStart)simpleInputDialog.getData("afterWorkflowStart");
        
        startWorkflowImpl(
                view.getUserApplication(),
                workflowConfig,
                argsMap,
                afterWorkflowStart);
        
        // The confirmation dialog is closed after startWorkflowImpl, so any comment dialog it
        // opened is shown before this one goes away.
        application.close(view);
        
    }
    
    /**
     * Closing without starting means afterWorkflowStart receives neither wasStarted nor
     * wasCancelled on this path.
     */
    public void cancel(ActionEvent actionEvent, View view) {
        
        Application application = view.getUserApplication();
        application.close(view);
        
    }
    
}
