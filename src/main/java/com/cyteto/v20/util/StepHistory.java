/*
 * Browser-style step history on a Stack, with currentIndex pointing at the current entry.
 */
package com.cyteto.v20.util;

import java.util.Stack;

public class StepHistory extends Stack {


  private Object home;

  private int currentIndex;


  public StepHistory( Object home ) {
    this.home = home;
    go( home );
  }


  public Object getCurrent() {
    return get( currentIndex );
  }


  public void goHome() {
    if( getCurrent() != null && !home.equals( getCurrent() ) ) {
      go(home);
    }
  }


  public void go( Object step ) {
    // Going to a new step after moving back drops every entry above the current one, so forward
    // steps are lost.
    while( size() > currentIndex + 1 ) {
      pop();
    }
    push( step );
    currentIndex = size() - 1;
  }


  public void goBack() {
    currentIndex--;
    // Back clamps at 0, so the home step can't be passed.
    if( currentIndex < 0 ) {
      currentIndex = 0;
    }
  }


  public boolean hasBack() {
    return currentIndex > 0;
  }


  public void goFoward() {
    currentIndex++;
    if( currentIndex >= size() ) {
      currentIndex = size() - 1;
    }
  }


  public boolean hasForward() {
    return currentIndex != -1 && currentIndex < size() - 1;
  }


  public String toString() {
    return currentIndex + ": " + super.toString();
  }

}
