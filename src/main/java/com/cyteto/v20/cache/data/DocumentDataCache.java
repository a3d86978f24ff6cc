package com.cyteto.v20.cache.data;

import com.cyteto.v20.cache.MemorySensitiveCache;

/**
 * Cache that contains/does not contain the runtime data of a 
 * document.
 *
 * @param <K> type of the document keys
 */
public class DocumentDataCache<K> extends MemorySensitiveCache<K,DocumentData> {

  /**
   * Null means nothing is cached for the key, as distinct from a cached non-existing document.
   */
  public Boolean exists( K id ) {

    DocumentData documentData = get(id);
    if( documentData != null ) {
      return documentData.exists();
    }
    else {
      return null;
    }
  }

}
