/*
 * Checked exception for admin commands issued without a usable selection. It carries a
 * LocalizedString for the view to show, and its message is that string's toString.
 */
package com.cyteto.v20.workflow.admin;

import com.cyteto.v20.locale.LocalizedString;

public class InvalidStateException extends Exception {
  
  private static final long serialVersionUID = 1L;
  
  private LocalizedString description;
  
  
  public InvalidStateException( LocalizedString description ) {
    super( description.toString() );
    this.description = description;
  }
  
  
  public LocalizedString getDescription() {
    return description;
  }
  
}
