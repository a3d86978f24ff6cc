package com.cyteto.v20.sql.callback;

import com.cyteto.v20.sql.ResultCallback;
import com.cyteto.v20.sql.ResultRow;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A callback that simply collects the
 * result rows in a map with their
 * primary keys as the map keys. 
 */
public class MapResultCallback implements ResultCallback
{
  private long maxEntries;
  private Map<Long,ResultRow> map = new LinkedHashMap<Long,ResultRow>();
  private int count = 0;
  
  
  public MapResultCallback()
  { 
    this( -1 );
  }
  
  
  public MapResultCallback( long maxEntries )
  { 
    this.maxEntries = maxEntries;
  }
  
  
  /**
   * Rows with the same primary key replace earlier ones. count includes duplicates, while the
   * limit is checked against distinct keys.
   */
  public boolean processRow( ResultRow row, long counter )
  {
    count++;
    
    map.put( row.getPrimaryKey(), row );
    
    if( maxEntries == -1 )
      return true;
    else
      return map.size() < maxEntries;
  }


  public Map<Long,ResultRow> getMap()
  { 
    return map;
  }
  
  
  public int getCount()
  { 
    return count;
  }
}
