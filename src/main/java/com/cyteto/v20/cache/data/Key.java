package com.cyteto.v20.cache.data;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.SimpleCompoundKey;

/**
 * Key for cache of document data. Cache keys consist of the clientId,
 * the datastore and the document type.
 */
public class Key extends SimpleCompoundKey {

  private static final long serialVersionUID = 1L;

  /**
   * Both constructors must give the same client, datastore and type, or updates and lookups use
   * different caches.
   */
  public Key(String clientId, DocumentLink documentLink) {
    super(clientId, documentLink.getDatastore(), documentLink.getType());
  }

  public Key(Document document) {
    super(document.getClientId(), document.getDatastoreName(), document.getType());
  }
  
}
