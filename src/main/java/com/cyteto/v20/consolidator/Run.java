package com.cyteto.v20.consolidator;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.DocumentOrder;

import java.util.Set;

/**
 * A Run represents a data source and an iteration order.
 * A consolidator is executed on the data of a Run.
 */
public interface Run {

  Datastore getDatastore();
  String getDocumentType();
  DocumentOrder getDocumentOrder();
  /**
   * Equality over datastore, type and order; overloads rather than overrides Object.equals.
   */
  boolean equals( Run run );
  void setLoadedFields( Set<String> fields );
  /**
   * May be null, meaning no fields are requested explicitly.
   */
  Set<String> getLoadedFields();

}
