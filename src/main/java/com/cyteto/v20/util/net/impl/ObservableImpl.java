/*
 * Holds one value and, on each setValue, stores the new value and then calls every registered
 * observer with this object and the caller's change context. toString prints the value, or "null"
 * when it is null.
 */
package com.cyteto.v20.util.net.impl;

import com.cyteto.v20.util.net.Observable;
import com.cyteto.v20.util.net.Observer;

import java.util.Map;

import org.apache.commons.collections.map.ReferenceMap;

public class ObservableImpl<T, C> implements Observable<T, C> {

  /**
   * Acts as a set: observers are strong keys and each value is this instance held weakly, so
   * re-adding an observer keeps a single entry.
   */
  Map<Observer<T, C>, Observable<T, C>> observers = new ReferenceMap( ReferenceMap.HARD, ReferenceMap.WEAK );
  
  private T value;

  
  
  public ObservableImpl( T value ) {
    this.value = value;
  }

  
  public void addObserver( Observer<T, C> observer ) {
    observers.put( observer, this );
  }

  
  public T getValue() {
    return value;
  }

  
  public void setValue( T value, C changeContext ) {
    this.value = value;
    for ( Observer<T, C> observer : observers.keySet() ) {
      observer.valueChanged( this, changeContext );
    }
  }
  
  
  public int getObserverCount() {
    return observers.size();
  }
  
  
  @Override
  public String toString() {
    return "" + value;
  }

}
