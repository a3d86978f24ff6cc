/*
 * Slows background threads by an amount tied to recent activity. Callers report each SQL, IO or
 * memory event through the track methods, and each event is counted in its own tracker. Before the
 * count, a thread below normal priority sleeps for a time derived from that tracker's load. A
 * shared instance sits in a static field, and an optional thread logs all three loads at a fixed
 * period.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.document.Value;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.log4j.Logger;

/**
 * Tracks system resources. If resources are used too intensively by the
 * current server, background threads are slowed down.
 */
public class LoadManager
  {
 
  private LoadTracker sqlTracker;
  private LoadTracker ioTracker;
  private LoadTracker memoryTracker;
  
  /**
   * Created when the class loads, so this instance reads the system properties below only once.
   */
  public static LoadManager instance = new LoadManager();
  
  private boolean sleep;
  private boolean parallelCalculation;
  
  public LoadManager()
    {
    // Defaults: a rolling max over 100 seconds, a rolling average over 3 seconds, and no load
    // reported before 100 seconds of hits.
    this( 100, 3, 100 );
    }
  
  public LoadManager( 
    int rollingMaxSeconds, 
    int rollingAverageSeconds, 
    int initializedAfterSeconds )
    {
    sqlTracker = new LoadTracker( 
        rollingMaxSeconds, 
        rollingAverageSeconds, 
        initializedAfterSeconds 
        );
    ioTracker = new LoadTracker( 
        rollingMaxSeconds, 
        rollingAverageSeconds, 
        initializedAfterSeconds 
        );
    memoryTracker = new LoadTracker( 
        rollingMaxSeconds, 
        rollingAverageSeconds, 
        initializedAfterSeconds 
        );
    sleep = Value.toBoolean( 
        System.getProperty( 
            "bsm.loadManager.sleep.active",
            "1"
            ) 
        );
    parallelCalculation =Value.toBoolean( 
        System.getProperty( 
            "bsm.figures.parallel.threads.active",
            "0"
            ) 
        );
    final int logEveryNSeconds = Value.toInt( 
        System.getProperty( 
            "bsm.loadmanager.log_every_n_seconds",
            "0"
            ) 
        );
    // A period of zero or less starts no logger thread; otherwise the thread loops with no exit,
    // logging at fatal level.
    if( logEveryNSeconds > 0 )
        new Thread()
          {
          public void run()
            {
            Logger logger = Logger.getLogger( 
                "bsm.application.LoadManager" 
                );
            NumberFormat format = new DecimalFormat( "0.0" );
            while( true )
              {
              try
                {
                Thread.sleep( logEveryNSeconds * 1000 );
                }
              catch( InterruptedException ignore )
                {
                }
              logger.fatal( 
                "Load SQL: " 
                + format.format( sqlTracker.getLoad() * 100f )
                + "% IO: " 
                + format.format( ioTracker.getLoad() * 100f )
                + "% MEM: " 
                + format.format( memoryTracker.getLoad() * 100f )
                + "%"
                );
              }
            }
          }.start();
    }

  public void trackSQL()
    {
    track( sqlTracker );
    }

  public void trackIO()
    {
    track( ioTracker );
    }
  
  public void trackMemory()
    {
    track( memoryTracker );
    }
  
  private boolean isBackground()
    {
    // Threads below normal priority:
    return Thread.currentThread().getPriority() < Thread.NORM_PRIORITY;
    }

  private void track( LoadTracker tracker )
    {
    // Example: a load of 0.5 gives a sleep of (long)(0.5 * 10) = 5 ms.
    if( isBackground() && sleep && !parallelCalculation )
      {
      float load = 0;
      long sleepMillis;
      // The lock is held while reading, since getLoad also advances the tracker's windows. The
      // sleep happens outside the lock, so other threads can record hits meanwhile.
      synchronized( tracker )
        {
        load = tracker.getLoad();
        sleepMillis = (long) ( load * 10 );
        }
      try
        {
        Thread.sleep( sleepMillis, 0 );
        }
      catch( InterruptedException ignore )
        {
        // Restores the interrupt flag for callers; the hit below is still recorded.
        Thread.currentThread().interrupt();
        }
      }
      // Every call records a hit, whether or not the thread slept.
      synchronized( tracker )
        {
        tracker.hit();
        }
    }
  
  public float getAverageLoad()
    {
    float sum = sqlTracker.getLoad() +
        ioTracker.getLoad() +
        memoryTracker.getLoad();
    return sum / 3;
    }
  
  }
