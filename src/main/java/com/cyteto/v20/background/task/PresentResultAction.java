package com.cyteto.v20.background.task;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;

/**
 * Presents the result of a finished task to the user.
 */
public interface PresentResultAction extends Action {

    /**
     * True if the finished task leaves the list of finished tasks once its result was presented.
     */
    boolean getRemoveResult();

    /**
     * Drops what the action holds of an application while it waits in the queue.
     */
    void unlink();

    /**
     * Attaches the action to the application that will present the result.
     */
    void link( Application application );

}
