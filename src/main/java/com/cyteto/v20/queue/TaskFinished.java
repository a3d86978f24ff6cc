/*
 * Wraps a finished QueueEntry as an action whose caption, name and icon come from the entry's
 * task. Performing it removes the finished task from the session's queue results and then presents
 * the task's result if one exists.
 */
package com.cyteto.v20.queue;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.locale.LocalizeableObject;

public class TaskFinished implements Action {

    private static final long serialVersionUID = 1L;

    private QueueEntry entry;

    private boolean confirmOnFrontend;


    public TaskFinished( QueueEntry entry ) {
        this.entry = entry;
    }

    public AccessControlKey getAccessControlKey() {
        return StaticAccessKey.ALL_RIGHTS_KEY;
    }

    public boolean getAjax() {
        return false;
    }

    public LocalizeableObject getCaption() {
        return entry.task.describe();
    }

    public String getGroup() {
        return null;
    }

    public String getIcon() {
        return entry.task.getIcon();
    }

    public String getName() {
        return getCaption().toString();
    }

    public void perform( Application app ) {
        // The app must be a WebBasedApplication, since its session id selects which finished
        // results to remove; removal comes before presenting, so the result leaves the queue even
        // if presenting throws.
        Queue.getInstance().removeFinishedTask( ( (WebBasedApplication) app ).getSessionId(), entry.task );
        if ( entry.getPresentResultAction() != null ) {
            entry.getPresentResultAction().perform( app );
        }
    }

    public boolean getConfirmOnFrontend() {
        return confirmOnFrontend;
    }


    public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
        this.confirmOnFrontend = confirmOnFrontend;
    }

}
