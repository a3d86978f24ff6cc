package com.cyteto.v20.util.collections;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An array of weak references 
 *
 * @param <T>
 */

public class WeakArray<T> implements Iterable<T> {
  
  /**
   * Cleared references are dropped by reorg on add and remove, so the list does not grow with
   * collected entries.
   */
  private List<WeakReference<T>> array = new ArrayList<WeakReference<T>>();

  
  public synchronized void add ( T t ) {
    
    array.add ( new WeakReference<T>( t ) );
    reorg();
  }


  /**
   * Removes only the live entry that is this very object, not one that is merely equal; a cleared
   * entry seen on the way also triggers a reorg.
   */
  public synchronized void remove ( T t ) {
    
    boolean needReorg = false;
    
    for ( int i = 0; i < array.size(); i++ ) {
      
      WeakReference<T> reference = array.get ( i );
      T current = reference.get();
      
      if ( current == null ) {
        needReorg = true;
      } else
      
      if ( current == t ) {
        // Removing by index is safe here because the loop breaks right after.
        array.remove ( i );
        needReorg = true;
        break;
      }
    }
    
    if ( needReorg )
      reorg();
  }
  
  
  private void reorg() {
    
    List<WeakReference<T>> newList = new ArrayList<WeakReference<T>>();
    for ( WeakReference<T> reference : array ) {
      if ( reference.get() != null ) {
        newList.add ( reference );
      }
    }
    
    // Replaced rather than edited; an iterator reads its own copy, taken under this object's lock.
    array = newList;
  }


  @Override
  public Iterator<T> iterator() {
    return new WeakArrayIterator ( this );
  }


  /**
   * Uses the iterator, so an array holding only collected entries counts as empty.
   */
  public synchronized boolean isEmpty() {
    return ! iterator().hasNext();
  }


  public synchronized boolean contains ( T t ) {
    
    for ( T current : this ) {
      if ( current.equals ( t ) )
        return true;
    }
    
    return false;
  }
  
  
  
  
  /**
   * Holds a strong reference to the next element, so it cannot be collected between hasNext and
   * next.
   */
  private class WeakArrayIterator implements Iterator<T> {

    private List<WeakReference<T>> list;
    private T next;
    private int index = -1;


    public WeakArrayIterator ( WeakArray<T> weakArray ) {
      synchronized ( weakArray ) {
        this.list = new ArrayList<WeakReference<T>>( weakArray.array );
      }
      fetch();
    }


    @Override
    public boolean hasNext() {
      return next != null;
    }


    @Override
    public T next() {

      T result = next;
      fetch();
      return result;

    }


    private void fetch() {

      index++;
      
      // Reads the iterator's own copy, so adds and removes made meanwhile do not move its entries.
      if ( index >= list.size() ) {
        next = null;
      } else {
        T nextNearlyAndPossiblyNull = list.get ( index ).get();
        if ( nextNearlyAndPossiblyNull == null ) {
          // Skips references cleared by the garbage collector; recursion depth grows with a run
          // of cleared entries.
          fetch();
        } else {
          next = nextNearlyAndPossiblyNull;
        }
      }
    }


    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }
  

}
