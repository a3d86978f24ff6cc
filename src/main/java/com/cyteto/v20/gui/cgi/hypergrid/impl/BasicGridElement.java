package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.gui.cgi.hypergrid.GridElement;
import com.cyteto.v20.gui.cgi.hypergrid.GridElementType;
import com.cyteto.v20.gui.cgi.hypergrid.GridPage;
import com.cyteto.v20.locale.LocalizeableObject;

import java.awt.Color;

/**
 * Basic element placed on the grid.
 *
 *
 */
public abstract class BasicGridElement implements GridElement {

  /**
   * The element's type: PAGELINK, ACTION, IMAGE, LABEL or INPUT 
   */
  private GridElementType type;
  
  /**
   * An optional color.
   */
  private Color color;
  
  /**
   * The caption is displayed on the face of the element.
   */
  private LocalizeableObject caption;
  
  /**
   * Linked page, if an element of type PAGELINK.
   */
  private GridPage linkedPage;
  
  /**
   * Linked action, if an element of type ACTION or INPUT.
   */
  private Action action;
  
  /**
   * The image (an URL) representing the element.
   */
  private String image;
  
  /**
   * The ACL key bound to this element.
   */
  private AccessControlKey accessControlKey;

  /**
   * Creates a basic grid element.
   * 
   * Hypergrid elements always represents certain tasks and contents. For
   * instance, a tree of hypergrid pages can represent the contents of
   * a database. Or you can use it to create a simple menu structure.
   * 
   * However, in some (or even most) cases, it is a good idea to hide the
   * enabled/disabled status of a hypergrid element. Note that this is
   * rather a GUI problem than a security issue. If an action is performed
   * that the user is not allowed to use, it is critical to check his
   * privileges within the application itself.
   * 
   * In many cases, it might be desirable to hide a menu item or a link
   * that the user has no privileges for, even though there is no problem
   * if he triggers the link anyway.
   * 
   * This element class allows you to store an access (or ACL) key with
   * an element. 
   */
  public BasicGridElement(GridElementType type, Color color, 
    LocalizeableObject caption, GridPage page, Action action, String image,
    AccessControlKey accessControlKey) {

    this.type = type;
    this.color = color;
    this.caption = caption;
    this.linkedPage = page;
    this.action = action;
    this.image = image;
    this.accessControlKey = accessControlKey;
  }

  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.GridElement#getType()
   */
  public GridElementType getType() {
    return type;
  }

  /** 
   * @see com.cyteto.v20.gui.cgi.hypergrid.GridElement#getColor()
   */
  public Color getColor() {
    return color;
  }

  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.GridElement#getCaption()
   */
  public LocalizeableObject getCaption() {
    return caption;
  }

  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.GridElement#getLinkedPage()
   */
  public GridPage getLinkedPage() {
    return linkedPage;
  }

  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.GridElement#getAction()
   */
  public Action getAction() {
    return action;
  }

  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.GridElement#getImage()
   */
  public String getImage() {
    return image;
  }

  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.GridElement#isEnabled(com.cyteto.v20.access.acl.AccessControlList)
   */
  public boolean isEnabled(AccessControlList acl) {

    // Elements without a key are always enabled, whatever ACL is passed.
    if (accessControlKey == null) {

      return true;
    }

    // The acl must be non-null here; the second argument sets the result used when the ACL holds
    // no entry for the key.
    return acl.enabledOrNull(accessControlKey, true);
  }
}
