/*
 * Groups relation target values in memory by field name, client id and source key, keeping one
 * list per key in arrival order. The initialize hooks do nothing. get returns the list for a key,
 * or null if no relation for it was seen.
 */
package com.cyteto.v20.sql.callback;

import com.cyteto.v20.sql.RelationCallback;
import com.cyteto.v20.sql.TargetValue;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapRelationCallback implements RelationCallback
{
  private Map<SimpleCompoundKey,List<Object>> map
    = new HashMap<SimpleCompoundKey,List<Object>>();


  public void initializeField( String fieldName )
  {
  }


  public void initializeFields( Iterable<String> fieldName )
  {
  }


  public boolean processRelation( String fieldName, String clientId, Long sourceKey, TargetValue targetValue )
  {
    SimpleCompoundKey key = createKey( fieldName, clientId, sourceKey );
    List<Object> list = map.get( key );
    
    if( list == null )
    { 
      list = new ArrayList<Object>();
      map.put( key, list );
    }
    
    // Duplicates are kept, so the same target reported twice appears twice in the list.
    list.add( targetValue );
    
    return true;
  }


  private SimpleCompoundKey createKey( String fieldName, String clientId, Long sourceKey )
  {
    return new SimpleCompoundKey( fieldName, clientId, sourceKey );
  }
  
  
  /**
   * The number of distinct keys, boxed as Object.
   */
  public Object size()
  { 
    return map.size();
  }
  
  
  public List<Object> get( String fieldName, String clientId, Long sourceKey )
  { 
    return map.get( createKey( fieldName, clientId, sourceKey ) );
  }
}
