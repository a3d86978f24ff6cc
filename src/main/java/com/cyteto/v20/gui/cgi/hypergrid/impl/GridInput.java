package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.gui.cgi.hypergrid.GridElementType;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;

/**
 * An input field with an action assigned to it, i.e. the
 * value of the input field is sent to the action when the position
 * is clicked.
 *
 *
 */
public class GridInput extends GridAction {

  /**
   * Input field name.
   */
  private String name;
  
  /**
   * Creates an input element.
   */
  public GridInput(Color color, LocalizedString caption, String name, 
    Action action, AccessControlKey acl) {
    
    // Registers as INPUT, so clicking it runs the action just as ACTION elements do.
    super(GridElementType.INPUT, color, caption, action, acl);
    
    // The name identifies the field, as used in createInputField.
    this.name = name;
  }
  
  public String getName() {
    return name;
  }
}
