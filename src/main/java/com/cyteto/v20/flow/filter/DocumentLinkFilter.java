/*
 * Builds a document link from an item's key fields and stores it in a chosen field, optionally
 * checking that the linked document can be loaded. Each key is read in keyFields order; with
 * testLink set, a missing key or a failed load logs an error and drops the item. Without testLink,
 * missing keys leave an empty document-link value in the field and the item carries on.
 */
package com.cyteto.v20.flow.filter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.locale.LocalizedString;

import java.util.List;

public class DocumentLinkFilter extends AbstractFilter {

  private String datastore;
  private String documentType;
  private List<String> keyFields;
  private String field;
  private boolean testLink;


  public DocumentLinkFilter(Target target,
                            String datastore,
                            String documentType,
                            List<String> keyFields,
                            String field,
                            boolean testLink) {

    super(target);
    this.datastore       = datastore;
    this.documentType    = documentType;
    this.keyFields       = keyFields;
    this.field           = field;
    this.testLink        = testLink;

  }

  @Override
  public FlowItem filter(FlowItem source, FlowContext context) {

    boolean allKeysSet = true;
    Value[] keys = new Value[keyFields.size()];
    for (int i = 0; i < keyFields.size(); i++) {
      String keyField = keyFields.get(i);
      keys[i] = source.get(keyField);
      // A key counts as missing when the field is absent or holds a null value.
      if (keys[i] == null || keys[i].isNull()) {
        if (testLink) {
          context.getLog().log(
              LogLevel.ERROR,
              new LocalizedString ("System", "Missing key value in field '$0' ($1)", keyField, new LocalizedString ("Document", keyField)));
          // Under testLink the first missing key ends the check: the item is dropped and later
          // keys are not read.
          return null;
        }
        // Without testLink the loop keeps going, so every key is still read before the empty link
        // is stored.
        allKeysSet = false;
      }
    }

    // An empty keyFields list never clears this flag, so the item gets a link with zero keys.
    if (allKeysSet) {

      DocumentLink link = new DocumentLink(datastore, documentType, keys);
      // The link is set on the item before the load test, so a dropped item already carries it.
      source.set(field, new Value(link));

      if (testLink) {
        Application application = context.getApplication();
        // Access control is switched off on this link before the load test, so the test does not
        // depend on the current user's rights.
        link.setAccessControl(false);
        try {
          application.getDocument(link);
        } catch (Exception ex) {
          context.getLog().log(
              LogLevel.ERROR,
              new LocalizedString ("System", "Cannot load document $0", link.toString()),
              ex);
          // A link that cannot be loaded drops the item after logging the link text and the
          // exception.
          return null;
        }

      }

    } else {

      // Missing keys store an empty document-link value instead of a link.
      source.set(field, new Value(Value.DOCUMENT_LINK));

    }
    return source;

  }

}
