package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.application.Application;

/**
 * Helpers for hypergrid pages.
 *
 *
 */
public class HypergridUtils {

  /**
   * True if the current user may create documents of the given type.
   */
  public static boolean creatable(Application application, String documentType) {
    return application.getUser().getCreatableDocuments(application.getAccessManager()).contains(documentType);
  }
}
