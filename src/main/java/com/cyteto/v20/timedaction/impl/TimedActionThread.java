package com.cyteto.v20.timedaction.impl;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.timedaction.TimedActionManager;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TimedActionThread extends Thread {

    // Pause between checks, configured in minutes and kept in milliseconds
    private static long CHECK_AFTER;

    // Flag that denotes if this worker has something to do
    private boolean hasWork = false;

    /**
     * Waits up to the check interval unless work is already flagged; the flag is cleared either
     * way, so a wakeup before the wait is not lost.
     */
    public synchronized void waitForWork() throws InterruptedException {
        if (!hasWork && !Server.isShutDown()) {
            wait(CHECK_AFTER);
        }
        hasWork = false;
    }

    public synchronized void wakeup() {
        hasWork = true;
        notify();
    }

    private static Logger logger = Logger.getLogger("bsm.timeserver");

    public boolean stopped = false;

    // The server holding this
    private TimedActionManager timedActionManager;

    public TimedActionThread(TimedActionManager timedActionManager,
            SystemConfig systemConfig) {
        super();
        this.timedActionManager = timedActionManager;
        setPriority(MIN_PRIORITY);
        setDaemon(true);
        setName("bsm.TimeServer");
        // The configured value is in minutes; 30 becomes 1,800,000 ms. A 0 is kept as is, and
        // wait(0) then blocks until a wakeup.
        CHECK_AFTER = systemConfig.getTimedActionPeriod();
        if (CHECK_AFTER == 0) {
            logger.fatal("TimedActionPeriod is 0. Timed actions "
                + "will not be performed.");
        } else {
            CHECK_AFTER *= 60 * 1000;
        }
    }

    // Loop that checks planned actions and runs them.
    // The thread sleeps between two consecutive runs.
    @Override
    public void run() {
        try {
            while (!Server.isShutDown()) {
                waitForWork();
                if (Server.isShutDown()) {
                    return;
                }
                // A stopped thread keeps looping and waking but skips the checks.
                if (stopped) {
                    continue;
                }
                boolean hasSemaphore = false;
                try {
                    // The check runs only while holding the shared background permit and gives up
                    // waiting after the check interval (a period of 0 waits without limit); the
                    // permit is released only if it was acquired.
                    if (Server.backgroundAction.tryAcquire(
                            CHECK_AFTER == 0 ? Long.MAX_VALUE : CHECK_AFTER, TimeUnit.MILLISECONDS)) {
                        // GET PERMISSION TO CALL THE BUSINESS SERVER
                        hasSemaphore = true;
                        timedActionManager.checkForWork();
                    }
                } catch (Exception ex) {
                    logger.error("Error while performing timed actions", ex);
                } finally {
                    if (hasSemaphore) {
                        Server.backgroundAction.release();
                    }
                }
            }
        } catch (InterruptedException ignored) {
            // ignored, the thread ends
        }
    }

    /**
     * Stops the checks and wakes the thread; the loop ends once the server reports shutdown, and a
     * server started again in the same process does not revive it.
     */
    public void shutDown() {
        stopped = true;
        wakeup();
    }
}
