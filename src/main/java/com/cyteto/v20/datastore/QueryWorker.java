package com.cyteto.v20.datastore;

import java.io.Serializable;

/**
 * Interface definition for a query worker. A query worker is a special query
 * iterator that produces a result object like a document map. It is meant to be
 * processed on a database server.
 */
public interface QueryWorker<R> extends QueryIterator, Serializable {

  /**
   * Valid only after iteration has finished.
   */
  public R getResult();

}
