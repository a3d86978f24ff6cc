package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.datastore.FindIterator;
import com.cyteto.v20.datastore.FindRow;
import com.cyteto.v20.datastore.IteratorControl;

/**
 * A shortcut implementation of {@link FindIterator},
 * for finds which check for uniqueness, or common cases where
 * just the very first result is desired.
 * It reduces the amount of boilerplate code. 
 */
public class FindFirst implements FindIterator {
  
  
  private FindRow row;
  
  
  
  
  /**
   * Keeps the row and stops at once, so getRow() gives the first result, or null when nothing was
   * found.
   */
  @Override
  public IteratorControl iterate(FindRow row) {
    this.row = row;
    return IteratorControl.STOP;
  }
  
  
  
  
  public FindRow getRow() {
    return row;
  }
  
}
