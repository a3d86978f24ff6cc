/*
 * Holds the fixed data of one access restriction: the document type it applies to, a
 * restricted-access byte and a localized description. The constructor sets all three once and
 * there are no setters, so they are only read back through the getters.
 */
package com.cyteto.v20.access.impl;

import com.cyteto.v20.access.AccessRestriction;
import com.cyteto.v20.locale.LocalizedString;

public abstract class AbstractAccessRestriction implements AccessRestriction {

  
  private String documentType;

  
  private byte restrictedAccess;

  
  private LocalizedString description;

  
  public AbstractAccessRestriction(
      
      String documentType,

      byte restrictedAccess,
      
      LocalizedString description ) {

    this.documentType = documentType;
    this.restrictedAccess = restrictedAccess;
    this.description = description;
  }


  /** Get description.
   */
  public LocalizedString getDescription() {
    return description;
  }


  public String getDocumentType() {
    return documentType;
  }


  public byte getRestrictedAccess() {
    return restrictedAccess;
  }

}
