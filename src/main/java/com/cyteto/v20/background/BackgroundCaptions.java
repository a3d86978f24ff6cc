/*
 * Constants used as localization keys for the background-task captions, shared by the view and the
 * menu plugin.
 */
package com.cyteto.v20.background;

public interface BackgroundCaptions {
    String BACKGROUND_TASK = "BackgroundTask";
    String WAITING_TASK = "WaitingTask";
    String RUNNING_TASK = "RunningTask";
    String FINISHED_TASK = "FinishedTask";
}
