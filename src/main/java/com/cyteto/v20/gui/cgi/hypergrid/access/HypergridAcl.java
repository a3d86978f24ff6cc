/*
 * Defines the root ACL key for hypergrid features, named "hypergrid" beneath IntroAcl.INTRO, which
 * the other hypergrid keys use as parent.
 */
package com.cyteto.v20.gui.cgi.hypergrid.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.intro.access.IntroAcl;
import com.cyteto.v20.locale.LocalizedString;

public class HypergridAcl {
  
  public static final AccessControlKey HYPERGRID = new SimpleKey(
    IntroAcl.INTRO, "hypergrid", new LocalizedString("ACL", 
      "Base for hypergrid functionality"));
  
}
