package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.gui.cgi.hypergrid.GridElementType;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;

/**
 * An label on a position in a grid element.
 *
 *
 */
public class GridLabel extends BasicGridElement {

  /**
   * Creates an label element.
   * 
   * @param color       optional color (or null)
   * @param text        the text
   * @param acl         optional ACL key (or null)
   */
  public GridLabel(Color color, LocalizedString text, 
    AccessControlKey acl) {
    
    super(GridElementType.LABEL, color, text, null, null, null, acl);
  }  
  
  /**
   * Creates an label element.
   */
  public GridLabel(Color color, LocalizedString text) {
    // A label without an ACL key.
    this(color, text, null);
  }
  
  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.GridElement#isEnabled(com.cyteto.v20.access.acl.AccessControlList)
   */
  public boolean isEnabled(AccessControlList acl) {
    // Overrides the key check, so even a label created with a key is always enabled.
    return true;
  }    
}
