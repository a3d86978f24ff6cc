/*
 * Deletes the stored document identified by key fields of each item, and passes the item on
 * whether or not the delete worked. Keys are read from the item in keyFields order, wrapped in a
 * DocumentLink, loaded through the application, and deleted with the "ForwardDelete" argument.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;

public class DeleteDocumentFilter extends AbstractFilter {

  private String datastore;
  private String documentType;
  private boolean logFailure;
  private String[] keyFields;


  public DeleteDocumentFilter(Target target,
                              String datastore,
                              String documentType,
                              String keyField,
                              boolean logFailure) {

    super(target);
    this.datastore       = datastore;
    this.documentType    = documentType;
    this.logFailure      = logFailure;
    // The single-key form wraps its one key field in a one-element array, so both constructors
    // feed the same filter logic.
    this.keyFields       = new String[1];
    keyFields[0]         = keyField;

  }

  public DeleteDocumentFilter(Target target,
                              String datastore,
                              String documentType,
                              String[] keyFields,
                              boolean logFailure) {

    super(target);
    this.datastore       = datastore;
    this.documentType    = documentType;
    this.logFailure      = logFailure;
    this.keyFields       = keyFields;

  }

  @Override
  public FlowItem filter(FlowItem source, FlowContext context) {

    Application application = context.getApplication();

    try {
      // Key values are collected in the same order as keyFields, so the link's key order follows
      // the configured field order.
      Value[] keys = new Value[keyFields.length];
      for (int i=0; i<keyFields.length; i++) {
        keys[i] = source.get(keyFields[i]);
      }
      Document document = application.load(new DocumentLink(datastore, documentType, keys));
      document.delete("ForwardDelete");
    } catch (Exception ex) {
      if (logFailure)
        application.log(ex);
    }

    // The item continues downstream in every case, even when nothing was deleted.
    return source;

  }

}
