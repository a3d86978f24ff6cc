/*
 * Declares an empty class with no fields, methods or supertype.
 */
package com.cyteto.v20.gui.view;

public class ViewComponentImpl {
  
  
  
  
  
}
