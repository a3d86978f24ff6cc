/*
 * Runs as a background thread that repeatedly runs one datastore query and passes every document
 * to the requests of the current loop. Callers queue requests through getResult, which adds them
 * to the pending nextLoop. run() then swaps the pending loop in as currentLoop, runs the query
 * with this object as iterator and keeps the finished loop as lastLoop. When nothing new is
 * queued, it re-runs a copy of the last loop while requests keep arriving within
 * keepRunningMillis; otherwise it clears the shared requestsAvailable flag and sleeps until
 * requestWasAdded wakes it. Subclasses supply the query, the default requests and the per-document
 * work.
 */
package com.cyteto.v20.consolidator2;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ComponentApplication;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.multiclient.impl.AllClients;

import java.util.Map;

/**
 * Background thread which repeatedly iterates the documents of a datastore and
 * feeds them to the pending requests of the current loop.
 */
public abstract class Consolidator extends Thread implements QueryIterator {

  protected Application application;

  protected Datastore datastore;

  /**
   * Most recently finished loop; it stays null until the first pass ends, and getResult polls for
   * it.
   */
  private Loop lastLoop;

  private Loop currentLoop;

  /**
   * Pending loop that collects new requests; the sleep check in run() reads it outside
   * synchronized(this), and volatile makes those writes visible there.
   */
  private volatile Loop nextLoop;

  private ConsolidatorConfig config;

  /**
   * Static, so it is shared by every consolidator instance; it serves both as the "requests
   * waiting" flag and as the monitor for sleeping and waking.
   */
  private static Value requestsAvailable = new Value( false );

  /**
   * Static time of the latest requestWasAdded call, compared against keepRunningMillis to decide
   * whether to repeat the last loop.
   */
  private static long lastRequestTimestamp;

  private static boolean active = true;

  /**
   * The constructor seeds nextLoop with the subclass's default requests, so the first pass of
   * run() always has a loop to process.
   */
  protected Consolidator( String datastoreName, String threadName, ConsolidatorConfig config ) {
    this.config = config;
    application = new ComponentApplication( "0" );
    datastore = application.getDatastore( datastoreName );
    nextLoop = new Loop();
    createDefaultRequests( nextLoop );
    setName( threadName );
  }


  /**
   * Returns true only when the static flag, the system property (default "1") and the transaction
   * entry (absent or "1") all allow it. For example, a transaction holding "0" yields false even
   * while setActive(true) is in effect.
   */
  public static boolean getActive( Transaction transaction ) {
    boolean transactionActive = transaction == null
        || transaction.get( "bsm.consolidator.active" ) == null
        || transaction.get( "bsm.consolidator.active" ).equals( "1" );

    return active
        && System.getProperty( "bsm.consolidator.active", "1" ).equals( "1" )
        && transactionActive;
  }


  public static void setActive( boolean active ) {
    Consolidator.active = active;
  }


  /**
   * Writes only to the given transaction and leaves the static flag alone; a null transaction is
   * ignored.
   */
  public static void setActive( boolean active, Transaction transaction ) {
    if ( transaction != null ) {
      transaction.put( "bsm.consolidator.active", active ? "1" : "0" );
    }
  }

  
  public abstract void createDefaultRequests( Loop loop );

  @Override
  public void run() {
    Query query = createQuery();
    // The query reads documents of all clients; iterate then matches each document to requests by
    // client id.
    query.setClientAccess( AllClients.ALL_CLIENTS );

    boolean run = true;

    for ( ;; ) {

      // Loops are chosen under the same lock that getResult uses to add requests. nextLoop is
      // nulled here before start(), so a request is never added to a loop that is already running,
      // which addRequest would reject.
      synchronized ( this ) {
        if ( nextLoop == null ) {
          long t0 = System.currentTimeMillis();
          long diff = t0 - lastRequestTimestamp;

          // With keepRunningMillis 30000, a request added 10 s ago re-runs the last loop's
          // requests with fresh results, while one added 40 s ago clears the flag and skips this
          // pass.
          if ( diff < config.getKeepRunningMillis() ) {
            currentLoop = lastLoop.cloneRequests();
            run = true;
          } else {
            synchronized ( requestsAvailable ) {
              requestsAvailable.setValue( false );
              run = false;
            }
          }
        } else {
          currentLoop = nextLoop;
          nextLoop = null;
          run = true;
        }
      }

      if ( run ) {

        // start() makes the loop refuse new requests. finish() sits in finally, so threads waiting
        // in Loop.getResult are released even if the query throws.
        currentLoop.start();
        try {
          datastore.query( query, this );
        } catch ( Exception ex ) {
          BsmLogger.log( "Error during consolidator iteration", ex );
        } finally {
          currentLoop.finish();
        }
        if ( System.getProperty( "bsm.debug.consolidator.run", "0" ).equals( "1" ) ) {
          BSM.getLogger( "debug" ).debug(
              getClass().getSimpleName()
                  + ": "
                  + currentLoop.getCounter()
                  + " documents in "
                  + ( currentLoop.getFinished() - currentLoop.getStarted() )
                  + " ms " + currentLoop.toString() );

        }
        lastLoop = currentLoop;
      }

      // Sleeps only when no request is flagged and no loop is pending, and re-checks both after
      // every wakeup. An interrupt is logged and the wait resumes.
      synchronized ( requestsAvailable ) {
        if ( !requestsAvailable.booleanValue() && nextLoop == null ) {
          BSM.getLogger( "debug" ).fatal( getClass().getSimpleName() + ": No requests. Will sleep" );

          while ( !requestsAvailable.booleanValue() && nextLoop == null ) {
            try {
              requestsAvailable.wait();
            } catch ( InterruptedException ex ) {
              BsmLogger.log( ex );
            }
          }
        }
      }

    }
  }


  protected abstract Query createQuery();


  @Override
  public boolean iterate( Document document, boolean useAccessControl ) {
    // Counts every document the query delivers, whether or not any request matches it.
    currentLoop.counter++;

    for ( Map.Entry<Request, Result> entry : currentLoop.getRequests().entrySet() ) {
      Request request = entry.getKey();
      Result result = entry.getValue();
      if ( document.getClientId().equals( request.getClientId() ) ) {
        iterate( request, result, document );
      }
    }

    return true;
  }


  protected abstract void iterate( Request request, Result result, Document document );


  /**
   * The request is always queued in the pending loop, even when an earlier loop already holds it,
   * so the next pass works on it again. The lookup then goes to lastLoop, currentLoop and the
   * pending loop in that order. A loop that has not finished blocks in Loop.getResult until it
   * does. The method returns null, with the interrupt flag restored, if the thread is interrupted
   * while waiting for the first loop.
   */
  protected Result getResult( Request request ) {
    Result result = null;

    Loop requestLoop = null;
    synchronized ( this ) {
      if ( nextLoop == null ) {
        nextLoop = new Loop();
      }
      requestLoop = nextLoop;
      requestLoop.addRequest( request );

      // Nothing notifies this monitor when lastLoop is set, so the wait polls once a second.
      while ( lastLoop == null ) {
        try {
          wait( 1000 );
        } catch ( InterruptedException e ) {
          Thread.currentThread().interrupt();
          return null;
        }
      }
    }

    result = getResult( lastLoop, request, -1 );
    if ( result == null ) {
      result = getResult( currentLoop, request, 0 );

      if ( result == null ) {
        result = getResult( requestLoop, request, 1 );
      }
    }

    return result;
  }


  /**
   * mode appears only in the debug log: -1 for the last loop, 0 for the current one, 1 for the
   * pending one. Logging is on unless the property is set to something other than "1".
   */
  private static Result getResult( Loop loop, Request request, int mode ) {
    boolean hasRequest = loop != null && loop.hasRequest( request );

    if ( System.getProperty( "bsm.debug.consolidator.result", "1" ).equals( "1" ) ) {
      BSM.getLogger( "debug" ).debug(
          Consolidator.class.getSimpleName()
              + ": get result for '"
              + request
              + "' in "
              + mode
              + " "
              + loop
              + " -> " + hasRequest );
    }
    if ( hasRequest ) {
      return loop.getResult( request );
    }

    return null;
  }


  /**
   * Called from Loop.addRequest. It stamps the time, then sets the flag and wakes the thread
   * sleeping in run().
   */
  public static void requestWasAdded() {
    lastRequestTimestamp = System.currentTimeMillis();
    synchronized ( requestsAvailable ) {
      requestsAvailable.setValue( true );
      requestsAvailable.notifyAll();
    }

  }
}
