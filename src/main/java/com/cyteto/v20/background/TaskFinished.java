/*
 * Presents a finished queue entry as an action open to all rights: its caption and icon come from
 * the entry's task. Performing it first takes the entry out of the session's finished list and
 * then runs the task's result action.
 */
package com.cyteto.v20.background;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.locale.LocalizeableObject;

public class TaskFinished implements Action {

    private static final long serialVersionUID = 1L;
    private QueueEntry entry;
    /**
     * False until setConfirmOnFrontend is called.
     */
    private boolean confirmOnFrontend;


    public TaskFinished( QueueEntry entry ) {
        this.entry = entry;
    }


    @Override
    public AccessControlKey getAccessControlKey() {
        return StaticAccessKey.ALL_RIGHTS_KEY;
    }


    @Override
    public boolean getAjax() {
        return false;
    }


    @Override
    public LocalizeableObject getCaption() {
        return entry.task.describe();
    }


    @Override
    public String getGroup() {
        return null;
    }


    @Override
    public String getIcon() {
        return entry.task.getIcon();
    }


    @Override
    public String getName() {
        // Uses toString without an application, unlike the application-based toString used
        // elsewhere.
        return getCaption().toString();
    }


    @Override
    public void perform( Application application ) {
        // Removal happens before presenting, so the entry is gone from the list even if the result
        // action throws; the cast requires a WebBasedApplication.
        Queue.getInstance().removeFinishedTask( ( (WebBasedApplication) application ).getSessionId(), entry.task );
        // The result action may be null when the task was skipped or failed; then there is nothing
        // to present.
        if ( entry.getPresentResultAction() != null ) {
            entry.getPresentResultAction().perform( application );
        }
    }


    @Override
    public boolean getConfirmOnFrontend() {
        return confirmOnFrontend;
    }


    public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
        this.confirmOnFrontend = confirmOnFrontend;
    }

}
