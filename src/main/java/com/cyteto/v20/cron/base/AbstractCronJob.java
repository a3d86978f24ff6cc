/*
 * Runs a cron job only while holding a permit from the server's shared backgroundAction semaphore,
 * so background jobs are limited by that semaphore's permits. execute waits up to timeoutMillis
 * for a permit, calls the subclass's executeImpl, and gives the permit back afterwards. If no
 * permit arrives in time, the run is skipped without an error. interrupt only sets a volatile
 * flag, which executeImpl has to poll through isInterrupted.
 */
package com.cyteto.v20.cron.base;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.cron.CronJob;

import java.util.concurrent.TimeUnit;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public abstract class AbstractCronJob implements CronJob {

  public void interrupt() throws UnableToInterruptJobException {
    setInterrupted(true);
  }
  /**
   * Volatile because interrupt is called from another thread than the one running executeImpl.
   */
  private volatile boolean interrupted = false;

  public boolean isInterrupted() {
    return interrupted;
  }

  public void setInterrupted(boolean interrupted) {
    this.interrupted = interrupted;
  }

  /**
   * Free up some memory.
   * Call this method from within the catch-block in executeImpl()
   * if a memory-problem is suspected.
   */
  protected static void freemem() {
    Server.getServer().getDocumentPool().clear();
  }

  public void execute(JobExecutionContext context) throws JobExecutionException {
    boolean hasSemaphore = false;
    try {
      // On timeout tryAcquire returns false, so executeImpl is not called and execute returns
      // normally.
      if(Server.backgroundAction.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS)) {
        hasSemaphore=true;
        executeImpl(context);
      }
    } catch(InterruptedException ex) {
      // Restores the thread's interrupt status, which the InterruptedException cleared, before
      // reporting the failure to Quartz.
      Thread.currentThread().interrupt();
      throw new JobExecutionException(ex);
    } finally {
      // Only a permit that was actually acquired is released; releasing after a timeout would add
      // a permit the semaphore never handed out.
      if(hasSemaphore) {
        Server.backgroundAction.release();
      }
    }
  }

  protected abstract void executeImpl(JobExecutionContext context) throws JobExecutionException;

  /**
   * Default wait of 10000 ms, which is 10 seconds, before a run is skipped.
   */
  private long timeoutMillis=10000;
  public long getTimeoutMillis() {
    return timeoutMillis;
  }
  public void setTimeoutMillis(long timeoutMillis) {
    this.timeoutMillis=timeoutMillis;
  }

}
