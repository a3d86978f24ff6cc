package com.cyteto.v20.util.thread;

/**
 * A detached thread which interrupts the given thread (by default the
 * creating thread) after a timeout.
 */
public class Timeout extends Thread {

  /**
   * Timeout in ms
   */
  private long timeout;

  private Thread longRunning;

  private volatile boolean active = true;

  
  /**
   * Starts the thread at once; the timer runs from construction.
   */
  public Timeout(long timeout, Thread longRunning) {
    
    this.timeout = timeout;
    this.longRunning = longRunning;
    start();
  }

  
  public Timeout(long timeout) {
    
    this(timeout, Thread.currentThread());
  }


  /**
   * Clears active before interrupting the sleep, so the guarded thread is not interrupted even if
   * the sleep has just ended.
   */
  public void deactivate() {
    active = false;
    interrupt();
  }

  
  public void run() {
    
    try {
      sleep(timeout);
      
      if (active) {
        longRunning.interrupt();
      }
    }
    catch (InterruptedException e) {
      // deactivated before the timeout elapsed
    }
  }
}
