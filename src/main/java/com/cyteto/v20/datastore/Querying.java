package com.cyteto.v20.datastore;

/**
 * Query interface. Allows to define queries (IDQLs) in a way documents are
 * returned if they match all or at least one of the query conditions.
 */
public interface Querying {

  /**
   * Query condition mode that returns all datafiles with match all requirements in
   * a query.
   */
  public static final boolean AND = true;

  /**
   * Query condition mode that returns datafiles that have a field with a
   * matching field defined in the query.
   */
  public static final boolean OR = false;

}
