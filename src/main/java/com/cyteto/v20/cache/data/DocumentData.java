package com.cyteto.v20.cache.data;

import com.cyteto.v20.document.Document;

import java.util.Set;

/**
 * Data of a document.
 */
public interface DocumentData {
  
  /**
   * Copies the cached data into the given document.
   */
  public void toDocument(Document document);
  /**
   * A null set of changed fields means the whole document is stored.
   */
  public void fromDocument(Document document, Set<String> changedFields);

  public void setExists( boolean exists );
  public boolean exists();

}
