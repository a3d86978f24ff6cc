/*
 * Defines the credential named FormLayouter, whose second super argument is null, and keeps a
 * shared instance in CREDENTIAL.
 */
package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.access.acl.Credential;

/**
 * Credential for layout designers
 */
public class FormLayouterCredential extends Credential {

  public static final FormLayouterCredential CREDENTIAL = new FormLayouterCredential();

  public FormLayouterCredential() {
    super( "FormLayouter", null );
  }

}
