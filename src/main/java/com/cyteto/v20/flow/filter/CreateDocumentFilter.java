/*
 * Creates and saves a new document of a set datastore and type for each passing item, copying
 * across every item field that the new document also has. A failed save is logged when logFailure
 * is set and drops the item when dropOnFailure is set; otherwise the original item moves on.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Iterator;

public class CreateDocumentFilter extends AbstractFilter {

  private String datastore;
  private String documentType;
  private boolean dropOnFailure;
  private boolean logFailure;

  public CreateDocumentFilter(Target target,
                              String datastore,
                              String documentType,
                              boolean dropOnFailure,
                              boolean logFailure) {

    super(target);
    this.datastore       = datastore;
    this.documentType    = documentType;
    this.dropOnFailure   = dropOnFailure;
    this.logFailure      = logFailure;

  }

  @Override
  public FlowItem filter(FlowItem source, FlowContext context) {

    Application application = context.getApplication();

    Document document = application.create(datastore, documentType);

    Iterator<String> i = source.getNames();

    // Item fields the document lacks are ignored, and document fields the item lacks keep whatever
    // value create gave them.
    while (i.hasNext()) {
      String fieldName = i.next();
      if (document.has(fieldName))
        document.setValue(fieldName, source.get(fieldName));
    }

    boolean ok = true;
    // Any exception from save counts as failure.
    try {
      document.save(false);
    } catch (Exception ex) {
      ok = false;
      if (logFailure)
        context.getLog().log(
          LogLevel.ERROR,
          new LocalizedString ("System", "Error while creating document of type $0.$1", datastore, documentType),
          ex);
    }

    // The item passes on unchanged whenever the save worked or dropOnFailure is off.
    if ((!ok) && dropOnFailure)
      return null;
    else
      return source;


  }

}
