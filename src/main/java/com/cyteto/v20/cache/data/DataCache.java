/*
 * Keeps cached document data per client, datastore and document type, keyed inside each group by
 * primary key or legacy link key. update writes a document's data, delete stores a non-existing
 * marker, and exists and load read entries back. When the static active flag is false, every
 * public lookup and write returns at once. Captions are mirrored into CaptionCache on update, load
 * and delete.
 */
package com.cyteto.v20.cache.data;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.cache.CaptionCache;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.template.TemplateFactory;
import com.cyteto.v20.util.SimpleCompoundComparable;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Cache of the individual documents.
 */
public class DataCache {

  /**
   * Shared singleton; templateContainers remembers each datastore's template container by
   * datastore name.
   */
  private static DataCache instance = new DataCache();
  private static Map<String, TemplateFactory> templateContainers = new HashMap<String, TemplateFactory>();

  public static DataCache getInstance( Datastore datastore ) {
    // A datastore with an already registered name replaces the earlier entry.
    templateContainers.put(datastore.getName(), datastore.getTemplateContainer());
    return instance;
  }

  /**
   * One DocumentDataCache per client, datastore and type Key, created on first use by getCache.
   */
  private static Map<Key,DocumentDataCache<Object>> caches = new HashMap<Key,DocumentDataCache<Object>>();

  public void update(Document document, boolean fastCache, Set<String> changedFields, boolean supportPrimaryKey ) {

    if( !active ) {
      return;
    }
    
    // Get the client specific cache
    Key key = new Key(document);
    DocumentDataCache<Object> cache = getCache( key );

    // Determine the key and get the document data
    Object documentKey = getDocumentKey(document, supportPrimaryKey);
    if( documentKey == null ) {
      BsmLogger.logger.warn("Cannot cache document " + document);
      return;
    }

    // A new entry, or one of the other data form, must hold the whole document, so changedFields
    // is set to null. Example: fastCache true with a cached FullDocumentData gives a fresh
    // FastDocumentData filled from all fields.
    DocumentData documentData = cache.get(documentKey);
    if( documentData == null ) {
      documentData = fastCache ? 
          new FastDocumentData( true ) :
          new FullDocumentData( true );
      changedFields = null; // i.e. cache the whole document
    }
    else {
      
      if( fastCache && !(documentData instanceof FastDocumentData) ) {
        documentData = new FastDocumentData( true );
        changedFields = null;
      }
      else if( !fastCache && !(documentData instanceof FullDocumentData)) {
        documentData = new FullDocumentData( true );
        changedFields = null;
      }
    }
    
    // Make sure the document is marked as existing
    documentData.setExists(true);
    
    // Cache the document's data
    documentData.fromDocument(document, changedFields);
    // Put back even when the entry was updated in place, so a replaced form takes the old one's
    // slot.
    cache.put(documentKey, documentData);

    // cache caption as well
    Application application = document.getApplication();
    // Captions are cached only for documents attached to an application, since the language comes
    // from it.
    if( application != null ) {
      String clientId = document.getClientId();
      String language = application.getLanguage();
      DocumentLink documentLink = document.createDocumentLink();
      String caption = document.getDisplayName(false);
      CaptionCache.getInstance().putCaption(clientId, language, documentLink, caption);
    }
  }

  public void delete(String clientId, DocumentLink documentLink, boolean supportPrimaryKey) {

    if( !active ) {
      return;
    }
    
    // Get cache for client/tenancy
    DocumentDataCache<Object> cache = getCache( new Key(clientId, documentLink) );

    // Put in a document that does not exist
    Object documentKey = getDocumentKey(documentLink, supportPrimaryKey);
    if( documentKey == null ) {
      // With primary keys on, a non-standard link that has no primary key is skipped without a
      // warning.
      if( documentLink.isStandardLink() || !supportPrimaryKey ) {
        BsmLogger.logger.warn("Cannot cache document " + documentLink);
      }
      return;
    }

    // A marker with exists false, so exists answers false and load answers false without asking
    // the datastore.
    cache.put(documentKey, new FastDocumentData( false ) );
    CaptionCache.getInstance().removeCaption(clientId, documentLink);
  }

  /**
   * Three results: null when the cache is off, the key is missing or nothing is cached; otherwise
   * the cached entry's exists flag.
   */
  public Boolean exists(String clientId, DocumentLink documentLink, boolean supportPrimaryKey) {
    
    if( !active ) {
      return null;
    }

    Key key = new Key(clientId, documentLink);
    DocumentDataCache<Object> cache = getCache( key );

    Object documentKey = getDocumentKey(documentLink, supportPrimaryKey);
    if( documentKey == null ) {
      if( documentLink.isStandardLink() || !supportPrimaryKey ) {
      BsmLogger.logger.warn("Cannot cache link " + documentLink);
      }
      return null;
    }

    return cache.exists(documentKey);
  }

  private DocumentDataCache<Object> getCache(Key key) {

    DocumentDataCache<Object> cache = caches.get(key);
    if( cache == null ) {
      cache = new DocumentDataCache<Object>();
      caches.put(key, cache);
    }
    return cache;
  }

  /**
   * Returns true only when a cached entry exists and was copied into the document, which is then
   * marked unchanged and Saved.
   */
  public boolean load(Document document, String clientId, DocumentLink documentLink, boolean supportPrimaryKey) {

    if( !active ) {
      return false;
    }

    DocumentDataCache<Object> cache = getCache( new Key(clientId,documentLink) );

    Object documentKey = getDocumentKey(documentLink, supportPrimaryKey);
    if( documentKey == null ) {
      BsmLogger.logger.warn("Cannot cache link " + documentLink);
      return false;
    }

    DocumentData documentData = cache.get(documentKey);
    if( documentData == null ) {
      return false;
    }

    if( documentData.exists() ) {
      // Document exists
      
      documentData.toDocument(document);
      
      // Make sure document is marked as unchanged
      document.setUnchanged();
      document.setChangeState(ChangeState.Saved);

      // Make sure caption is cached too
      Application application = document.getApplication();
      if( application != null ) {
        String language = application.getLanguage();
        String caption = document.getDisplayName(false);
        CaptionCache.getInstance().putCaption(clientId, language, documentLink, caption);
      }

      return true;
    }
    else {
      // Document does not exist
      return false;
    }
  }

  /**
   * Primary key when supported; else the link id for multi-key links; else the single key, with
   * null turned into an empty string.
   */
  private Object getDocumentKey(Document document, boolean supportPrimaryKey) {

    if( supportPrimaryKey ) {
      return document.getPrimaryKey();
    }

    // Convert document to legacy link
    DocumentLink documentLink = new DocumentLink(document);
    if( documentLink.getKeyCount() > 1 ) {
      return documentLink.getId();
    }
    else {
      String key = documentLink.getKey(0);
      return key == null ? "" : key;
    }
  }

  private Object getDocumentKey(DocumentLink documentLink, boolean supportPrimaryKey) {

    if( supportPrimaryKey ) {
      return documentLink.getPrimaryKey();
    }

    if( documentLink.getKeyCount() > 1 ) {
      return documentLink.getId();
    }
    else {
      // Unlike the document variant, a null single key is returned as null.
      return documentLink.getKey(0);
    }
  }

  /**
   * Empties the datastore registry and replaces the singleton instance.
   */
  public static void clear() {

    templateContainers.clear();
    instance = new DataCache();
  }

  private static boolean active = true;
  public static boolean getActive() {
    return active;
  }
  public static void setActive(boolean active) {
    DataCache.active = active;
  }


  public static void status( PrintWriter out ) {

    out.println("Data Cache");
    out.println("Active: " + active);
    out.println("Datastores: " + templateContainers.size());
    
    int counter = 0; 
    // Reverse order lists the largest caches first; the running counter keeps equal-sized caches
    // from sharing one key in the TreeMap.
    SortedMap<SimpleCompoundComparable,Key> sorted = new TreeMap<SimpleCompoundComparable,Key>(Collections.reverseOrder());
    for( Map.Entry<Key,DocumentDataCache<Object>> entry : caches.entrySet() ) {
      DocumentDataCache<Object> cache = entry.getValue();
      SimpleCompoundComparable sortKey = new SimpleCompoundComparable( cache.size(), counter++ );
      sorted.put(sortKey, entry.getKey());
    }
    for( Map.Entry<SimpleCompoundComparable, Key> entry : sorted.entrySet() ) {
      SimpleCompoundComparable key = entry.getKey();
      Key value = entry.getValue();
      out.println(value + ": " + key.get(0) + " entries");
    }
  }
}
