/*
 * Background loop that runs the mailer's scheduled sending about once a minute until the server
 * shuts down or a stop is requested. Each cycle waits 60 one-second steps, checking for stop
 * between steps. It then tries to take the shared Server.backgroundAction semaphore within 60
 * seconds and, on success, runs schedule() and releases the semaphore in a finally block. Errors
 * while sending are logged and the loop continues. Any other failure is logged and followed by a
 * one-minute pause before the next attempt.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.BasicDaemon;

import java.util.concurrent.TimeUnit;

/**
 * Scheduled background mail sender.
 *
 */
public class MailerDaemon extends BasicDaemon
    implements Definitions, ServerComponent {


    /** Sleep time in seconds */
    private static final int SLEEP_SECONDS = 60;


    /** the implementation */
    private BsmMailer internalMailServer;

    /**
     * Constructor
     */
    public MailerDaemon( BsmMailer internalMailServer ) {
        this.internalMailServer = internalMailServer;
    }

    @Override
    public void work() {
        while (!Server.isShutDown()) {
            try {
                boolean hasSemaphore = false;
                try {
                    // One-second steps mean a stop request or shutdown is noticed within about a
                    // second, rather than only after the full 60 seconds.
                    for (int i = 0; !Server.isShutDown() && i < SLEEP_SECONDS; i++) {
                        if (stopRequest()) {
                            return;
                        }
                        Thread.sleep(1000);
                    }
                    if (stopRequest()) {
                        return;
                    }
                    // If the semaphore cannot be taken within 60 seconds, this cycle skips
                    // schedule() and starts waiting again.
                    if (Server.backgroundAction.tryAcquire(SLEEP_SECONDS, TimeUnit.SECONDS)) {
                        hasSemaphore = true;
                        internalMailServer.schedule();
                    }
                } catch (Exception ex) {
                    Server.getServer().log(ex, "Error while sending scheduled mail.");
                } finally {
                    // Releases the semaphore only when it was acquired, so a timed-out wait never
                    // releases a permit it does not hold.
                    if (hasSemaphore) {
                        Server.backgroundAction.release();
                    }
                }
            } catch (Exception ex) {
                // During shutdown the failure is neither logged nor waited on, and the loop
                // condition ends the thread.
                if (!Server.isShutDown()) {
                    Server.getServer().log(ex, "Error while starting mailer daemon. Will try again later.");
                    try {
                        Thread.sleep(60 * 1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Has an empty body, so reloading the component leaves the daemon running unchanged.
     */
    @Override
    public void reload() {
    }

}
