package com.cyteto.v20.consolidator;

import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.Document;

/**
 * A Consolidator iterates over the documents of its run and "consolidates" their values into a result.
 */
public interface Consolidator extends QueryIterator {

  /**
   * @return The key or unique name of a consolidator
   */
  String getKey();

  /**
   * The run supplies the datastore, document type, order and loaded fields for every query.
   */
  Run getRun();

  /**
   * Instantiate and initialize the result set
   */
  void init();

  /**
   * Iterate the document of the result set
   */
  boolean iterate( Document document, boolean accessControl );

  /**
   * Called once after all queries of a request have been iterated.
   */
  void finish();

  Result getResult();

  /**
   * Equality by key; this overloads rather than overrides Object.equals.
   */
  boolean equals( Consolidator consolidator );

}
