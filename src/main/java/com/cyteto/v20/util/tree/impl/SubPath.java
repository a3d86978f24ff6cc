/*
 * Views a parent path from a start index onward without copying its elements. Size and index
 * lookups are shifted by that offset, and iteration skips the leading elements of a parent
 * iterator.
 */
package com.cyteto.v20.util.tree.impl;

import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.tree.Path;

import java.util.Iterator;

/**
 * A sub path of a parent path, starting at a specific index/element.
 */
public class SubPath implements Path {

  private Path parent;

  private int startIndex;

  public SubPath( Path parent, int startIndex ) {
    this.parent = parent;
    this.startIndex = startIndex;
  }

  @Override
  public int size() {
    // For example, a parent of four elements with startIndex 1 has size 3, and get(0) returns
    // parent element 1.
    return parent.size() - startIndex;
  }

  @Override
  public Object get( int index ) {
    return parent.get( index + startIndex );
  }

  @Override
  public String toString( String separator ) {
    return CollectionUtils.toString( iterator(), separator );
  }

  @Override
  public String toString() {
    return toString( "." );
  }


  @Override
  public Path getSubPath( int index ) {
    // Offsets stack: a sub path at index 2 of a sub path at index 1 starts at parent element 3.
    return new SubPath( this, index );
  }


  @Override
  public String getSeparator() {
    return parent.getSeparator();
  }

  @Override
  public Iterator iterator() {
    Iterator iterator = parent.iterator();
    // Each call advances a new parent iterator past the first startIndex elements.
    for ( int i = 0; i < startIndex; i++ ) {
      iterator.next();
    }
    return iterator;
  }
}
