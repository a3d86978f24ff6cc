package com.cyteto.v20.sql.util;

import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.document.DocumentLink;

/**
 * Caches bsm ids of document links per client
 */
public class NonStandardLinkCache {

  /**
   * Stored instead of null so that "known to be absent" can be told apart from "not cached", for
   * which get returns null.
   */
  public static final Long NOT_IN_DATABASE = -1L;

  private MemorySensitiveCache<String, Long> cache = new MemorySensitiveCache<>();

  public void put( String clientId, DocumentLink link, Long bsmId ) {
    synchronized( cache ) {
      // The key joins the client id and the link text with a colon, so the same link is cached
      // separately per client.
      cache.put( clientId + ":" + link, bsmId == null ? NOT_IN_DATABASE : bsmId );
    }
  }

  public void markNotInDatabase( String clientId, DocumentLink link ) {
    put( clientId, link, NOT_IN_DATABASE );
  }

  /**
   * @return The bsm id or null if the value could not be found in cache
   */
  public Long get( String clientId, DocumentLink link ) {
    synchronized( cache ) {
      return cache.get( clientId + ":" + link );
    }
  }


  /**
   * Unlike put and get, this does not lock the cache.
   */
  public void clear() {
    cache.clear();
  }

}
