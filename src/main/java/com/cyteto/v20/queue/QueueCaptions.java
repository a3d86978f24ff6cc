/*
 * Constant keys naming the background, waiting, running and finished task captions.
 */
package com.cyteto.v20.queue;

public interface QueueCaptions {

    public final static String BACKGROUND_TASK = "BackgroundTask";
    public final static String WAITING_TASK = "WaitingTask";
    public final static String RUNNING_TASK = "RunningTask";
    public final static String FINISHED_TASK = "FinishedTask";


}
