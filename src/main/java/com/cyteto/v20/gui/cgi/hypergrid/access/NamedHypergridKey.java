/*
 * Lets callers create ACL keys with their own name and description, always placed under
 * HypergridAcl.HYPERGRID.
 */
package com.cyteto.v20.gui.cgi.hypergrid.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class NamedHypergridKey extends SimpleKey {

  public NamedHypergridKey(String name, LocalizedString description) {
  
    super(HypergridAcl.HYPERGRID, name, description);
  }

}
