package com.cyteto.v20.gui.cgi.hypergrid;

import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.locale.LocalizeableObject;

import java.awt.Color;

/**
 * An element attached to a page on the (virtual) grid.
 *
 *
 */
public interface GridElement {

  /**
   * Gets the type, for instance PAGELINK or ACTION.
   */
  GridElementType getType();
  
  /**
   * Gets optional color.
   */
  Color getColor();
  
  /**
   * Gets the caption, the text displayed on the element.
   */
  LocalizeableObject getCaption();
  
  /**
   * Gets the page linked with the element.
   */
  GridPage getLinkedPage();
  
  /**
   * Gets the action linked with the element.
   */
  Action getAction();
  
  /**
   * Gets the image linked with the element.
   */
  String getImage();

  /**
   * Checks whether the element ist enabled or not.
   * 
   * By default, most elements are always enabled. However, an element can be
   * bound to an ACL. A routine can check the privileges of the current user using
   * the given ACL and return a corresponding value.
   */
  boolean isEnabled(AccessControlList acl);
}
