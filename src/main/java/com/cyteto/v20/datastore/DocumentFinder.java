/*
 * Common contract for runnable queries: perform runs the query and returns a collection document,
 * and the remaining methods expose metadata, cloning and user-input binding so that finders can be
 * nested, as FilterQuery and MultipleQueries do.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.multiclient.ClientAccess;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface DocumentFinder {
  
  CollectionDocument perform(Application application);
  
  String getType();
  
  /**
   * Returns the document-type to display the result-list
   * for this query as.
   */
  String getDocumentType();
  
  String getName();
  
  void setName(String query);
  
  String getDatastore();
  
  void setAccessControl(boolean accessControl);

  Collection<String> getTypes();
  int getTypeCount();

  /**
   * Composite finders clone their parts through this, and FilterQuery binds a different parameter
   * value on each clone.
   */
  DocumentFinder cloneQuery();

  /**
   * Tells whether inputs are still needed given the defaults; composite finders answer true if any
   * part does.
   */
  boolean hasUserInputs2(Map<String,String> defaultInputs);

  List<UserParameter> getUserParameters();

  void setUserInputs(List<String> params);

  void setUserInputs(Map<String,String> userInputs, Application application);

  /**
   * FilterQuery uses this to bind its filter parameter on each cloned query.
   */
  void replaceDefaultParameters(Map<String,String> defaultInputs);
  
  void setDatastore(String datastore);
  
  ClientAccess getClientAccess();
}
