/*
 * Public option fields for a search, each with its default value.
 */
package com.cyteto.v20.datastore;

public class SearchConfig {

  public QueryManager.OnSingleResult onSingleResult =
      QueryManager.OnSingleResult.Default;

  public boolean showTools = true;

  public boolean showSum = false;
  
  public boolean sorted = false;
  
}
