/*
 * Answers null-allowed queries during validation by passing each field name to the wrapped view's
 * isNullAllowed.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.ValidationContext;

public class Gui5ValidationContext implements ValidationContext {
  
  
  private Gui5EnabledView view;
  
  
  public Gui5ValidationContext( Gui5EnabledView view) {
    this.view = view;
  }
  

  @Override
  public boolean getNullAllowed( String fieldName) {
    return view.isNullAllowed( fieldName);
  }

}
