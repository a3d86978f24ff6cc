/*
 * Measures how busy an event source is by counting hits in one-second slots. Each hit adds one to
 * the current slot of a rolling maximum and of a rolling average. getLoad compares the recent
 * average with the peak, and returns 0 until hits have spanned the warm-up time.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.util.math.RollingAverage;
import com.cyteto.v20.util.math.RollingMax;

public class LoadTracker
  {
  
  private RollingMax rollingMax;
  private RollingAverage rollingAverage;
  private long currentSecondStart;
  private int initializedAfterSeconds;
  private long firstHit;
  private boolean isInitialized;
  
  
  public LoadTracker()
    {
    this( 100, 3, 100 );
    }
  
  public LoadTracker( 
    int rollingMaxSeconds, 
    int rollingAverageSeconds, 
    int initializedAfterSeconds )
    {
    this.currentSecondStart = -1;
    this.firstHit = -1;
    this.isInitialized = false;
    this.rollingMax = new RollingMax( rollingMaxSeconds );
    this.rollingAverage = new RollingAverage( rollingAverageSeconds );
    this.initializedAfterSeconds = initializedAfterSeconds;
    }

  public void hit()
    {
    hit( System.currentTimeMillis() );
    }
  
  public void hit( long time )
    {
    // The first hit starts the warm-up clock, and initialization is checked only on later hits, so
    // a tracker hit just once stays at load 0.
    if( firstHit == -1 )
      {
      firstHit = time;
      }
    else if( !isInitialized && ( time - firstHit ) >= ( initializedAfterSeconds * 1000 ) )
      {
      isInitialized = true;
      }
    if( currentSecondStart == -1 )
      {
      currentSecondStart = time;
      }
    stepOver( time );
    rollingMax.setCurrent( 1 + rollingMax.getCurrent() );
    rollingAverage.setCurrent( 1.0f + rollingAverage.getCurrent() );
    }

  /**
   * Steps both windows once per full second since the slot start. Example: a gap of 2500 ms steps
   * them twice and leaves the time 500 ms into the new slot.
   */
  private void stepOver( long time )
    {
    long timeSince = time - currentSecondStart;
    while( timeSince >= 1000 )
      {
      rollingMax.step();
      rollingAverage.step();
      currentSecondStart += 1000;
      timeSince = time - currentSecondStart;
      }
    }
  
  public float getLoad()
    {
    return getLoad( System.currentTimeMillis() );
    }

  public float getLoad( long time )
    {
    if( isInitialized )
      {
      stepOver( time );
      int max = rollingMax.getMax();
      float average = rollingAverage.getAverage();
      // With no hits in the max window, the load is 0 if the average is also near zero and 1
      // otherwise. Example: an average of 4 and a max of 8 give 0.5.
      if( max == 0 )
        {
        if( average <= 0.00001 )
          {
          return 0;
          }
        else
          {
          return 1;
          }
        }
      else
        {
        return average / max;
        }
      }
    return 0;
    }
  
  }
