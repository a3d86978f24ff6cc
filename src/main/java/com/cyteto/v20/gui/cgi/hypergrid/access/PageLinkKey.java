/*
 * Derives a HYPERGRID child key from a page title, using its message as the name and the title as
 * the description.
 */
package com.cyteto.v20.gui.cgi.hypergrid.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.gui.cgi.hypergrid.GridPage;

public class PageLinkKey extends SimpleKey {

  public PageLinkKey(GridPage page) {
  
    super(HypergridAcl.HYPERGRID, page.getTitle().getMessage(), 
      page.getTitle());
  }

}
