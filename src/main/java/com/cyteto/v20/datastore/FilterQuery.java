/*
 * Wraps a Query and an optional filter finder. perform runs the filter finder, makes one clone of
 * the query for each result with filterParameter set to that result's link string, and merges the
 * clones' results through a MultipleQueries. Metadata methods delegate to the wrapped query. The
 * user-input methods hide the filter parameter from the wrapped query, because each result fills
 * it. Methods that call filterQuery directly, such as cloneQuery, the user-input methods and
 * toString, need setFilter to have been called first.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.datastore.util.QueryUtils;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.multiclient.ClientAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Performs a clone of the query for every result of the filter query,
 * with the filter parameter set to a link to that result, and combines
 * the results.
 */
public class FilterQuery implements DocumentFinder {

  private String filterParameter;
  private Query query;
  private DocumentFinder filterQuery;

  public FilterQuery(Query query) {
    // Works on its own Query built from the argument, so cloneQuery can pass this query back in.
    this.query = new Query(query);
  }

  public void setFilter(String filterParameter, DocumentFinder filterQuery) {
    this.filterParameter = filterParameter;
    this.filterQuery = filterQuery;
  }

  private MultipleQueries filter(Application application) {
    MultipleQueries filteredQueries = new MultipleQueries();
    // Distinct is carried over, so the merge drops duplicates across the per-result runs when the
    // wrapped query is distinct.
    filteredQueries.setDistinct(query.getDistinct());
    // Without a filter, no queries are added, so perform returns an empty collection.
    if(filterParameter!=null && filterQuery!=null) {
      CollectionDocument subResults = filterQuery.perform(application);
      Iterator<Document> i = subResults.iterator();
      while(i.hasNext()) {
        Document d = i.next();
        // find in original datastore:
        Map<String,String> parameters = new HashMap<String,String>();
        // For a result d, the map holds one entry: filterParameter mapped to the string of d's
        // link.
        parameters.put(filterParameter, new DocumentLink(d).toString());
        // A fresh clone for each result keeps each binding separate; this local variable hides the
        // query field.
        DocumentFinder query = this.query.cloneQuery();
        query.replaceDefaultParameters(parameters);
        filteredQueries.addQuery(query);
      }
    }
    return filteredQueries;
  }

  @Override
  public CollectionDocument perform(Application application) {
    MultipleQueries filtered = filter(application);
    return filtered.perform(application);
  }

  @Override
  public String getType() {
    return query.getType();
  }

  @Override
  public String getDocumentType() {
    return query.getDocumentType();
  }

  @Override
  public String getName() {
    return query.getName();
  }

  @Override
  public void setName(String name) {
    query.setName(name);
  }

  @Override
  public String getDatastore() {
    return query.getDatastore();
  }

  @Override
  public void setAccessControl(boolean accessControl) {
    query.setAccessControl(accessControl);
  }

  @Override
  public Collection<String> getTypes() {
    return query.getTypes();
  }

  @Override
  public int getTypeCount() {
    return query.getTypeCount();
  }

  @Override
  public DocumentFinder cloneQuery() {
    FilterQuery clone = new FilterQuery(query);
    clone.filterParameter = filterParameter;
    // The filter finder is cloned explicitly, while the constructor rebuilds the wrapped query.
    clone.filterQuery = filterQuery.cloneQuery();
    return clone;
  }

  @Override
  public boolean hasUserInputs2(Map<String, String> defaultInputs) {
    List<String> userInputs = query.getUserInputs2(defaultInputs);
    if(this.filterParameter!=null) {
      // The query's list names inputs as "$$$USERINPUT$$$:$" plus the parameter name; for
      // filterParameter "customer" the entry "$$$USERINPUT$$$:$customer" is removed, because the
      // filter results supply it.
      userInputs.remove("$$$USERINPUT$$$:$" + this.filterParameter);
    }
    return userInputs.size()>0 || filterQuery.hasUserInputs2(defaultInputs);
  }

  @Override
  public List<UserParameter> getUserParameters() {
    List<UserParameter> userParameters = new ArrayList<UserParameter>();
    for(UserParameter userParameter : query.getUserParameters()) {
      // Leaves out the filter parameter; the filter finder's own parameters follow after the
      // query's.
      if(this.filterParameter!=null && userParameter.name.equals(filterParameter)) {
        continue;
      }
      userParameters.add(userParameter);
    }
    for(UserParameter parameter : filterQuery.getUserParameters()) {
      userParameters.add(parameter);
    }
    return userParameters;
  }

  @Override
  public void setUserInputs(List<String> params) {
    // Turns the positional list into a name-to-value map using this finder's parameters, then uses
    // the map version with no application.
    this.setUserInputs(QueryUtils.createMapFromParameters(this, params), null);
  }

  @Override
  public void setUserInputs(Map<String, String> userInputs, Application application) {
    HashMap<String,String> mapWithoutFilterParameter = new HashMap<String,String>(userInputs);
    // The wrapped query gets the inputs without the filter parameter, while the filter finder
    // below gets the full map.
    mapWithoutFilterParameter.remove(this.filterParameter);
    query.setUserInputs(mapWithoutFilterParameter, application);
    filterQuery.setUserInputs(userInputs, application);
  }

  @Override
  public void replaceDefaultParameters(Map<String, String> defaultInputs) {
    query.replaceDefaultParameters(defaultInputs);
    // Defaults go to both finders, so a default shared by both is applied to each.
    filterQuery.replaceDefaultParameters(defaultInputs);
  }

  @Override
  public void setDatastore(String datastore) {
    query.setDatastore(datastore);
  }

  @Override
  public ClientAccess getClientAccess() {
    return query.getClientAccess();
  }
  
  public String toString() {
    return query.toString() + "\nfiltered by $" + filterParameter + "\n" + filterQuery.toString();
  }

}
