/*
 * One pass of the consolidator: a map from each request to its result, plus start and end times, a
 * document counter and a finished flag. Requests can be added only before start(). getResult
 * blocks until finish() has been called and then reads the map. cloneRequests builds a fresh loop
 * with the same requests so a pass can be repeated.
 */
package com.cyteto.v20.consolidator2;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Loop {

  private long startTime;

  /**
   * Incremented directly by Consolidator.iterate for every document.
   */
  public int counter;

  private long endTime;

  /**
   * Serves both as the finished flag and as the monitor that waitForResult waits on.
   */
  private Value finished = new Value( false );

  private Map<Request, Result> requests = new HashMap<Request, Result>();

  /**
   * Numbered from a static counter, for use in toString only.
   */
  private long id = ids.incrementAndGet();

  private static AtomicLong ids = new AtomicLong();

  public String toString() {
    return "Loop " + id + " (" + requests + ")";
  }

  public void start() {
    startTime = System.currentTimeMillis();
  }

  public void finish() {
    endTime = System.currentTimeMillis();
    synchronized ( finished ) {
      finished.setValue( true );
      finished.notifyAll();
    }

  }

  public int getCounter() {
    return counter;
  }

  public long getFinished() {
    return endTime;
  }

  public long getStarted() {
    return startTime;
  }

  /**
   * Returns false, after logging and restoring the interrupt flag, if the thread is interrupted
   * while waiting.
   */
  private boolean waitForResult() {

    synchronized ( finished ) {
      while ( !finished.booleanValue() ) {
        try {
          finished.wait();
        } catch ( InterruptedException ex ) {
          BsmLogger.log( ex );
          Thread.currentThread().interrupt();
          return false;
        }
      }
    }
    return true;
  }


  /**
   * The clone has startTime 0, so it still accepts requests.
   */
  public Loop cloneRequests() {

    // Same requests, but with fresh initial results
    Loop clone = new Loop();

    for ( Map.Entry<Request, Result> entry : requests.entrySet() ) {
      Request request = entry.getKey();
      Result initialResult = request.createInitialResult();

      clone.requests.put( request, initialResult );
    }
    return clone;
  }


  /**
   * A request that is already present keeps its existing result. Its direct helper requests are
   * added the same way, but helpers of helpers are not. Each call wakes the consolidator thread
   * through requestWasAdded.
   */
  public void addRequest( Request request ) {

    if ( isRunning() ) {
      throw new RuntimeException( "Cannot add request to already running loop" );
    }

    if ( !requests.containsKey( request ) ) {
      requests.put( request, request.createInitialResult() );
    }

    for ( Request helper : request.getHelperRequests() ) {
      if ( !requests.containsKey( helper ) ) {
        requests.put( helper, helper.createInitialResult() );
      }
    }

    Consolidator.requestWasAdded();
  }


  private boolean isRunning() {
    // Stays true after finish(), so a finished loop also rejects new requests.
    return startTime != 0;
  }


  public boolean hasRequest( Request request ) {
    return requests.containsKey( request );
  }


  /**
   * Blocks until this loop has finished, then returns the result, or null if the request is not in
   * it or the calling thread was interrupted while waiting.
   */
  public Result getResult( Request request ) {
    return waitForResult() ? requests.get( request ) : null;
  }

  /**
   * Returns the live map, which Consolidator.iterate walks during a pass.
   */
  public Map<Request, Result> getRequests() {
    return requests;
  }


  public boolean isEmpty() {
    return requests.isEmpty();
  }

}
