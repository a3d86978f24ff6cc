/*
 * Finds the entries of a map by the string form of their keys, so a key of Integer 5 answers "5".
 */
package com.cyteto.v20.pojo;

import java.util.HashMap;
import java.util.Map;

public class StringKeyedMap<T> {

  private Map<?,T> data;
  private Map<String,Object> map;
  
  
  public StringKeyedMap( Map<?,T> data ) {
    this.data = data;
  }
  

  public boolean containsKey( String key ) {
    Object keyObject = find( key );
    return keyObject != null;
  }
  
  
  public T get( String key ) {
    Object keyObject = find( key );
    return keyObject == null ? null : data.get( keyObject );
  }
  
  
  /**
   * The string index is built on the first lookup and then reused. Keys with equal toString() keep
   * the last one iterated.
   */
  private Object find( String key ) {
    if ( map == null ) {
      map = new HashMap<>();
      for ( Object keyObject : data.keySet() ) {
        map.put( keyObject.toString(), keyObject );
      }
    }
    return map.get( key );
  }
  
  
}
