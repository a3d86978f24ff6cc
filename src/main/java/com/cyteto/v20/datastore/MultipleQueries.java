/*
 * Runs a list of finders as one: perform runs each in order and merges the results into one
 * collection document, keeping or dropping duplicates according to distinct. It then sets
 * Description from the localized names of the parts' document types. Type, document type and
 * client access come from the first part only, while types are the union over all parts. The
 * user-input and parameter methods pass each call to every part. name, datastore and accessControl
 * are only stored here and copied by cloneQuery.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.multiclient.ClientAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MultipleQueries implements DocumentFinder {
  
  private List<DocumentFinder> queries = new ArrayList<DocumentFinder>();
  private String name;
  private String datastore;
  private boolean accessControl;
  private boolean distinct = false;

  public MultipleQueries() { }
  
  public void addQuery(DocumentFinder query) {
    queries.add(query);
  }

  public void setDistinct(boolean distinct) {
    this.distinct = distinct;
  }

  public int size() { return queries.size(); }

  public CollectionDocument perform(Application application) {
    // With no queries, the result is an empty collection whose description is built with null
    // types.
    CollectionDocument collectionDocument = new CollectionDocument(application); 
    LocalizedString documentTypes = null;
    for(DocumentFinder query : queries) {
      // add mode of the collection document: 1 when distinct, otherwise 3
      byte mode = distinct ? ValueList.DISCARD_DUPLICATE : ValueList.ADD_DUPLICATE;
      collectionDocument.add(query.perform(application), false, mode);
      String documentType = query.getDocumentType();
      // Parts without a document type are left out of the description; types "Order" and "Invoice"
      // give their localized names joined as "Order, Invoice".
      if(J.notNull(documentType)) {
        if(documentTypes == null) {
          documentTypes = Loc.name(documentType);
        } else {
          documentTypes.append(", ", Loc.name(documentType));
        }
      }
    }
    collectionDocument.set("Description", Loc.system("Query for", documentTypes).toString(application));
    return collectionDocument;
  }

  public String getType() {
    // Returns null when there are no queries; otherwise only the first query's type counts.
    return queries.size() > 0 ? queries.get(0).getType() : null;
  }

  /**
   * Returns the document-type to display the result-list
   * for this query as.
   */
  public String getDocumentType() {
    return getType();
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public String getDatastore() {
    return this.datastore;
  }

  public void setDatastore(String datastore) {
    this.datastore = datastore;
  }

  public void setAccessControl(boolean accessControl) {
    this.accessControl = accessControl;
  }

  public Collection<String> getTypes() {
    // A HashSet, so a type used by several parts is counted once; {A, B} and {B} give a count of
    // 2.
    Collection<String> types = new HashSet<String>();
    for(DocumentFinder query : queries) {
      types.addAll(query.getTypes());
    }
    return types;
  }

  public int getTypeCount() {
    return getTypes().size();
  }

  public DocumentFinder cloneQuery() {
    MultipleQueries clone = new MultipleQueries();
    clone.accessControl = this.accessControl;
    clone.name = this.name;
    clone.datastore = this.datastore;
    clone.distinct = this.distinct;
    for(DocumentFinder query : queries) {
      // Each part is cloned, so the copy shares no finder with this instance.
      clone.addQuery(query.cloneQuery());
    }
    return clone;
  }

  public boolean hasUserInputs2(Map<String, String> defaultInputs) {
    boolean hasUserInputs2 = false;
    // Asks every part, even after one has already answered true.
    for (DocumentFinder query : queries) {
      if (query.hasUserInputs2(defaultInputs)) {
        hasUserInputs2 = true;
      }
    }
    return hasUserInputs2;
  }

  public List<UserParameter> getUserParameters() {
    List<UserParameter> userParameters = new ArrayList<UserParameter>();
    for(DocumentFinder query : queries) {
      userParameters.addAll(query.getUserParameters());
    }
    return userParameters;
  }

  public void setUserInputs(List<String> params) {
    for (DocumentFinder query : queries) {
      query.setUserInputs(params);
    }
  }

  public void setUserInputs(Map<String, String> userInputs, Application application) {
    for (DocumentFinder query : queries) {
      query.setUserInputs(userInputs, application);
    }
  }

  public void replaceDefaultParameters(Map<String, String> defaultInputs) {
    for (DocumentFinder query : queries) {
      query.replaceDefaultParameters(defaultInputs);
    }
  }

  public ClientAccess getClientAccess() {
    return queries.size() > 0 ? queries.get(0).getClientAccess() : null;
  }
  
  public String toString() {
    String result = "";
    // Puts "and" between parts only; three parts give q0, and, q1, and, q2 on separate lines, and
    // no parts give an empty string.
    int size=size();
    for(int i=0; i<size; i++) {
      result+=queries.get(i).toString();
      if(i<size-1) {
        result+="\nand\n";
      }
    }
    return result;
  }

}
