package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.action.SimpleAction;
import com.cyteto.v20.gui.cgi.hypergrid.GridElementType;
import com.cyteto.v20.locale.LocalizeableObject;

import java.awt.Color;

/**
 * An action with certain elements, i.e. a caption (text) an an action that is triggered
 * when the position is clicked.
 *
 *
 */
public class GridAction extends BasicGridElement {

  /**
   * Creates an action element.
   */
  public GridAction(Color color, LocalizeableObject caption, String action, AccessControlKey acl) {
    // Wraps the action name in a SimpleAction; the two public String overloads differ only in
    // argument order.
    super(GridElementType.ACTION, color, caption, null, new SimpleAction(action), null, acl);
  }

  /**
   * Creates an action element.
   */
  public GridAction(Color color, String action, LocalizeableObject caption, AccessControlKey acl) {
    super(GridElementType.ACTION, color, caption, null, new SimpleAction(action), null, acl);
  }

  /**
   * Creates an action element of the given type.
   */
  protected GridAction(GridElementType type, Color color, LocalizeableObject caption, String action, AccessControlKey acl) {
    // Lets subclasses such as GridInput reuse the action handling under another element type.
    super(type, color, caption, null, new SimpleAction(action), null, acl);
  }
  
  /**
   * Creates an action element.
   */
  public GridAction(Color color, LocalizeableObject caption, Action action, AccessControlKey acl) {
    super(GridElementType.ACTION, color, caption, null, action, null, acl);
  }

  /**
   * Creates an action element.
   */
  public GridAction(Color color, Action action, LocalizeableObject caption, AccessControlKey acl) {
    super(GridElementType.ACTION, color, caption, null, action, null, acl);
  }

  /**
   * Creates an action element of the given type.
   */
  protected GridAction(GridElementType type, Color color, LocalizeableObject caption, Action action, AccessControlKey acl) {
    super(type, color, caption, null, action, null, acl);
  }  
}
