package com.cyteto.v20.sql.callback;

import com.cyteto.v20.sql.ResultCallback;
import com.cyteto.v20.sql.ResultRow;

/**
 * A callback that counts the rows that are fed
 * to it.
 */
public class CounterCallback implements ResultCallback
{
  private int countUpTo = -1;
  private int count = 0;


  public CounterCallback()
  {
    this( -1 );
  }


  public CounterCallback( int countUpTo )
  {
    this.countUpTo = countUpTo;
  }


  /**
   * Returns false to stop once the limit is reached. With a limit of 3, the third row is counted
   * and then iteration stops.
   */
  public boolean processRow( ResultRow row, long counter )
  {
    count++;

    // -1 means no limit
    if( countUpTo != -1 && count >= countUpTo )
      return false;

     return true;
  }



  public int getCount()
  {
    return count;
  }

}
