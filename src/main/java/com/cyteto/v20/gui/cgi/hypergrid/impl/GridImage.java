package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.gui.cgi.hypergrid.GridElementType;

/**
 * An image on a position in a grid element.
 *
 */
public class GridImage extends BasicGridElement {
  
  /**
   * Creates an image element.
   */
  public GridImage(String image) {
    // Holds only the image, with no caption, color, action or key.
    super(GridElementType.IMAGE, null, null, null, null, image, null);
  }
  
  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.GridElement#isEnabled(com.cyteto.v20.access.acl.AccessControlList)
   */
  public boolean isEnabled(AccessControlList acl) {
    // Images are always enabled, regardless of the ACL.
    return true;
  }  
}
