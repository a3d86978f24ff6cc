/*
 * Keeps each row passed to processRow, in arrival order, and signals stop once the list reaches
 * the limit.
 */
package com.cyteto.v20.sql.callback;

import com.cyteto.v20.sql.ResultCallback;
import com.cyteto.v20.sql.ResultRow;

import java.util.ArrayList;
import java.util.List;

/**
 * A callback that simply collects the
 * result rows in a list. 
 */
public class ListResultCallback implements ResultCallback
{
  private long maxEntries;
  private List<ResultRow> list = new ArrayList<ResultRow>();
  
  
  public ListResultCallback()
  { 
    this( -1 );
  }
  
  
  public ListResultCallback( int maxEntries )
  { 
    this.maxEntries = maxEntries;
  }
  
  
  public boolean processRow( ResultRow row, long counter )
  {
    list.add( row );
    
    // -1 means no limit. With a limit of 3, the third row is still kept and false is returned;
    // with a limit of 0, the first row is kept.
    if( maxEntries == -1 )
      return true;
    else
      return list.size() < maxEntries;
  }


  public List<ResultRow> getList()
  { 
    return list;
  }
}
