/*
 * Orders items so that each comes after the items it depends on, working in passes. Each pass
 * moves to the result, in input order, every item that the Dependency reports as depending on no
 * unsorted item, and keeps the rest for the next pass. findCircle and follow walk first
 * dependencies to return one cycle as a path.
 */
package com.cyteto.v20.util.collections;

import com.cyteto.v20.document.CircleException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Some sorting algorithms for collections
 * 
 *
 */

public class TopologicalSort {
  
  
  public static <T> List<T> sort (
      Collection<T> input, 
      Dependency<T> dependency ) throws CircleException {
    
    List<T> sorted = new ArrayList<T>();
    
    while ( ! input.isEmpty() ) {
      
      Collection<T> newInput = new ArrayList<T>();
      for ( T item : input ) {
        Collection<T> dependsOn = depends ( item, input, dependency );
        if ( dependsOn.isEmpty() ) {
          sorted.add ( item );
        } else {
          newInput.add ( item );
        }
      }
      
      // Equal sizes mean no item was placed this pass, for example when A depends on B and B on A,
      // so looping again would never end.
      if ( input.size() == newInput.size() )
        throw new CircleException ( "Circular dependencies. Cannot sort." );
      
      input = newInput;
    }
    
    return sorted;
  }
  
  
  private static <T> Collection<T> depends (
      T item, 
      Collection<T> items, 
      Dependency<T> dependency ) {
    
    Collection<T> result = new ArrayList<T>();
    
    for ( T t : items ) {
      if ( dependency.depends ( item, t ) )
        result.add ( t );
    }
    
    return result;
  }
  
  
  public static <T> List<T> findCircle (
      Collection<T> items, 
      Dependency<T> dependency ) {
    
    for ( T t1 : items ) {
      List<T> path = new ArrayList<T>();
      List<T> circle = follow ( t1, items, dependency, path );
      if ( circle != null )
        return circle;
    }
    
    return null;
  }
  
  
  public static <T> List<T> follow (
      T startItem,
      Collection<T> items, 
      Dependency<T> dependency, 
      List<T> path ) {
    
    path.add ( startItem );
    
    // Only the first dependency is followed
    for ( T t : depends ( startItem, items, dependency ) ) {
      // A repeated item closes the cycle, and the returned path ends with it, for example C, A, B,
      // A, so the path may begin with items that lead into the cycle.
      if ( path.contains ( t ) ) {
        path.add ( t );
        return path;
      } else {
        return follow ( t, items, dependency, new ArrayList<T>( path ) );
      }
    }
    
    return null;
  }

}
