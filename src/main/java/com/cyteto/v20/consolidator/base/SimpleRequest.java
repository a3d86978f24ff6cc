/*
 * Request that pairs a consolidator with its application and an optional optimization, and uses
 * the object's monitor as a one-shot completion latch: complete() sets the flag and wakes every
 * thread blocked in waitForCompletion().
 */
package com.cyteto.v20.consolidator.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.consolidator.Consolidator;
import com.cyteto.v20.consolidator.Request;
import com.cyteto.v20.consolidator.optimizer.OptimizedIterator;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.TimeoutException;

public class SimpleRequest implements Request {

  private Consolidator consolidator;
  private boolean completed = false;
  private OptimizedIterator optimization;
  private Application application;

  public SimpleRequest( Consolidator consolidator, Application application ) {

    this.consolidator = consolidator;
    this.application = application;

  }


  public Consolidator getConsolidator() {

    return consolidator;

  }


  /**
   * Waits once for up to timeout ms, where 0 means no limit as in Object.wait; an interrupt
   * restores the thread's interrupt flag and falls through, so an unfinished request still ends in
   * a TimeoutException naming the timeout and the consolidator key.
   */
  public synchronized void waitForCompletion( long timeout ) throws TimeoutException {

    if ( !completed ) {
  
      try {
  
        wait( timeout );
  
      } catch ( InterruptedException e ) {

        Thread.currentThread().interrupt();
  
      }
  
    }
  
    if ( !completed ) {
  
      throw new TimeoutException(
        new LocalizedString( "Consolidator", "Timeout while waiting $0 ms for consolidator '$1'", "" + timeout, getConsolidator().getKey() )
      );
  
    }

  }


  public synchronized void complete() {

    completed = true;
    notifyAll();

  }


  public void setOptimization( OptimizedIterator optimizedIterator ) {

    this.optimization = optimizedIterator;

  }

  public OptimizedIterator getOptimization() {

    return optimization;

  }

  public Application getApplication() {

    return application;

  }

}
