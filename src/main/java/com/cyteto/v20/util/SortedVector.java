/*
 * Keeps elements in ascending key order by inserting each one at its place in a Vector of
 * key/element pairs, so index reads return elements already sorted.
 */
package com.cyteto.v20.util;

import java.util.Vector;

public class SortedVector {

  protected Vector v = new Vector();
  

  public void addElement( int key, Object element ) {
    SortedElement e = new SortedElement();
    e.key = key;
    e.element = element;
    int i = 0;
    // The scan stops at the first key not smaller than the new one, so with keys [1,3,3] a new 3
    // goes in at index 1, ahead of older equal keys.
    while( i < size() && ((SortedElement)v.elementAt(i)).key < e.key ) {
      i++;
    }
    if( i == size() ) {
      v.addElement( e );
    } else {
      v.insertElementAt( e, i );
    }
  }
  
  
  public Object elementAt( int index ) {
    return ((SortedElement)v.elementAt(index)).element;
  }
  
  
  public int size() {
    return v.size();
  }
  
  
  public Vector getElements() {
    Vector elements = new Vector();
    for( int i = 0; i < v.size(); i++ ) {
      elements.addElement( ((SortedElement)v.elementAt(i)).element );
    }
    return elements;
  }
  
  
}
