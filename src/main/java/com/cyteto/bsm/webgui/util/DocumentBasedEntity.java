/*
 * Copies a Document's named values into a map, keyed by field name, so they can be read like
 * ordinary map entries.
 */
package com.cyteto.bsm.webgui.util;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.HashMap;

/**
 * A Hash which is based on a Document.
 */
public class DocumentBasedEntity extends HashMap {

  protected Document document;

  public DocumentBasedEntity (Document document) {
    this.document = document;
    int i = document.size();
    // Fields are read from last to first, so when two fields share a name the value of the earlier
    // index is written last and kept.
    while (--i >= 0) {
      // A null value first maps to an empty string, but the type checks below still run and may
      // overwrite it; non-null values of any other type are not added.
      if (document.getValue(i).isNull()) {
        put(document.getName(i), "");
      }
      if (document.getType(i) == Value.STRING) {
        put(document.getName(i), document.stringValue(i));
      }
      if (document.getType(i) == Value.INTEGER) {
        put(document.getName(i), new Integer(document.intValue(i)));
      }
      if (document.getType(i) == Value.BOOLEAN) {
        put(document.getName(i), new Boolean(document.booleanValue(i)));
      }
      if (document.getType(i) == Value.DATE) {
        put(document.getName(i), document.stringValue(i));
      }
      if (document.getType(i) == Value.DATETIME) {
        put(document.getName(i), document.dateTimeValue(i));
      }
      if (document.getType(i) == Value.DOCUMENT_LINK) {
        put(document.getName(i), document.documentLinkValue(i));
      }
    }
  }

  public Document getDocument() {
    return document;
  }
}
