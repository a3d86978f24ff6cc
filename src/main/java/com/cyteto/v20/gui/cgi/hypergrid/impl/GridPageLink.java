package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.gui.cgi.hypergrid.GridElementType;
import com.cyteto.v20.gui.cgi.hypergrid.GridPage;
import com.cyteto.v20.gui.cgi.hypergrid.access.PageLinkKey;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;

/**
 * A link to another GridPage.
 *
 */
public class GridPageLink extends BasicGridElement {
  
  /**
   * Creates a page link element linked with the given page.
   */
  public GridPageLink(Color color, LocalizedString caption, GridPage linkedPage) { 
    // The key built from the linked page needs a page with a non-null title, or construction
    // fails.
    super(GridElementType.PAGELINK, color, caption, linkedPage, null, null, 
      new PageLinkKey(linkedPage));
  }
  
  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.GridElement#isEnabled(com.cyteto.v20.access.acl.AccessControlList)
   */
  public boolean isEnabled(AccessControlList acl) {
    // Checks the PageLinkKey stored above against the ACL.
    return super.isEnabled(acl);
  }  
}
