package com.cyteto.v20.datastore.caching;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.Cache;
import com.cyteto.v20.cache.DocumentPool;
import com.cyteto.v20.cache.MemorySensitiveCache;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.profiler.ProfilePoint;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tool to cache specific fields of documents.
 *
 * <p>A value cache is used to avoid asking the same questions repeatedly
 * to the database.
 */
public class Precaching {

  /**
   * Constant indicating that no cache is used
   */
  public static final Precaching NO_CACHE = new Precaching();


  /**
   * Registered fields for document types
   */
  private Map<String, Set<String>> registeredDocumentTypes =
      new HashMap<String, Set<String>>();

  /**
   * Cache for the documents
   */
  private Map< String, Cache<DocumentId, Map<String, Value>> > documentsForTypes =
      new HashMap<String, Cache<DocumentId, Map<String, Value>>>();


  /**
   * Query iterator used to cache the values.
   */
  class Cacher implements QueryIterator {

    /**
     * The field set is shared with registeredDocumentTypes, not copied, so registering a field
     * later changes what this iterator caches.
     */
    private Set<String> fields;

    /**
     * Constructor
     */
    public Cacher( Set<String> fields ) {
      this.fields = fields;
    } // Cacher

    @Override
    public boolean iterate(
        Document document, boolean useAccessControl ) {

      for( String field : fields ) {
        // The id and type do not change inside the loop; they are rebuilt for each field.
        DocumentId documentId = new DocumentId( new DocumentLink( document ) );
        Value value = document.get( field );
        String documentType = document.getType();
        cacheValue( documentType, documentId, field, value );
      } // for

      // Returning true keeps the query iterating over every matching document.
      return true;

    } // iterate

  } // Cacher


  private void cacheValue(
      String documentType, DocumentId documentId, String field, Value value ) {

    Cache<DocumentId, Map<String, Value>> documents =
      documentsForTypes.get( documentType );
    if( documents == null ) {
      // A memory-sensitive cache is used per type, so entries may vanish under memory pressure;
      // callers must treat a miss as normal.
      documents = new MemorySensitiveCache<DocumentId, Map<String, Value>>();
      documentsForTypes.put( documentType, documents );
    } // if

    Map<String, Value> values = documents.get( documentId );
    if( values == null ) {
      values = new HashMap<String, Value>();
      documents.put( documentId, values );
    } // if

    values.put( field, value );

  } // cacheValue


  /**
   * This method registers a field for a document type which should be
   * precached.
   *
   * <p>This method only registers a field for pre-caching. To read the field
   * data into the cache, the method {@link #start(Application, String)}
   * must be called.
   *
   * @param documentType document type
   * @param field field
   */
  public void registerFieldForCaching(
      String documentType, String field ){

    // NO_CACHE is a shared singleton and must stay empty, so registration on it is silently
    // ignored.
    if( this == NO_CACHE ) {
      return;
    }

    Set<String> fields = registeredDocumentTypes.get( documentType );
    if( fields == null ) {
      fields = new HashSet<String>();
      registeredDocumentTypes.put( documentType, fields );
    } // if

    fields.add( field );

  } // registerFieldForCaching


  /**
   * Start caching service
   */
  public void start( Application application, String datastoreName ) {

    if( this == NO_CACHE ) {
      return;
    }

    for( String documentType : registeredDocumentTypes.keySet() ) {

      Query query = Query.create( false, documentType );

      Set<String> fields = registeredDocumentTypes.get( documentType );

      for( String field : fields ) {
        // Every registered field is marked for early loading before the query, so all of them come
        // back in one pass over the type.
        SQLDatastore.earlyLoad( query, field );
      } // for

      Datastore datastore =
        application.getDatastore( datastoreName );
      QueryIterator iterator = new Cacher( fields );

      // Each document type is profiled separately.
      int level = application.profilerEnter(
        ProfilePoint.PRECACHING, 0, documentType );
      datastore.query( query, iterator );
      application.profilerLeave( level );

    } // for documentType

  } // start


  /**
   * Get precached value of a specific document field
   * @param application application
   * @param link link to a document
   * @param field name of the field
   * @param loadIfNecessary whether to load the value if not yet in cache
   * @return value
   */
  public static Value getValue( Application application,
      DocumentLink link, String field, boolean loadIfNecessary )
        throws DataNotFoundException {

    Document loaded = link.checkDocument();
    // A fully loaded document, or one whose field was loaded early, already holds the value, so no
    // cache or datastore access is needed.
    if( loaded != null &&
        ( loaded.getLoadStatus() == Document.FULLY_LOADED ||
        loaded.isEarlyLoad( field ) ) ) {
      return loaded.get( field );
    } // if

    // precaching of the current transaction
    Precaching precaching =
      application.currentTransaction().getPrecaching();

    // Without a transaction cache, a lookup first tries the document pool and then reads only the
    // requested field.
    if( loadIfNecessary &&
        ( precaching == null || precaching == NO_CACHE ) ) {

      // try to get document from document pool
      DocumentLink fromCache =
        DocumentPool.get( application, application.getClientId(), link );
      if( fromCache != null ) {
        // A pool entry whose link holds no document yields null, not a datastore read.
        if( fromCache.checkDocument() == null ) {
          return null;
        } else {
          return fromCache.checkDocument().get( field );
        } // if
      } else {
        // not in document pool - read the single field from the datastore
        Set<String> fields = Collections.singleton( field );
        Value[] result = DatastoreUtils.find( application, link, fields );
        return result[0];
      } // if

    } else {

      // With loadIfNecessary false and no precaching object, there is no cache to look up.
      if( precaching == null ) {
        return null;
      } // if

      String documentType = link.getType();
      DocumentId documentId = new DocumentId( link );

      // get document from cache
      Cache<DocumentId, Map<String, Value>> documents =
        precaching.documentsForTypes.get( documentType );
      if( documents != null ) {

        Map<String, Value> values = documents.get( documentId );
        if( values != null ) {

          Value value = values.get( field );
          // A cached null value counts as a miss and leads to a fresh read when loading is
          // allowed.
          if( value != null ) {
            return value;
          } // if

        } // if

      } // if

      Value value = null;

      if( loadIfNecessary ) {

        try {

          // get all fields of the document type precacheable in this transaction
          Set<String> registered = precaching.
            registeredDocumentTypes.get( documentType );
          Set<String> fields = new HashSet<String>();
          if( registered != null ) {
            fields.addAll( registered );
          } // if
          fields.add( field );

          // read the datastore
          Value[] result = DatastoreUtils.
            find( application, link, fields );

          // copy result into transaction-based cache
          int i = 0;
          // The result array follows the iteration order of the same set passed to find; for
          // example, with fields {a, b}, result[0] belongs to whichever of a and b the set yields
          // first.
          for( String cachedField : fields ) {
            precaching.cacheValue(
                documentType, documentId, cachedField, result[i] );

            // while building the cache, check if the current document
            // field is a member of the cached field - then, it has to be
            // returned
            if( cachedField.equals( field ) ) {
              value = result[i];
            } // if

            i++;
          } // for

        } catch( DataNotFoundException ex ) {
          // A document that no longer exists gives null instead of an exception.
          return null;
        } // try..catch

      } // if

      return value;

    } // if


  } // getValue


  /**
   * Get precached value of a specific document field
   * @param document document
   * @param field name of the field
   * @param loadIfNecessary whether to load the value if not yet in cache
   * @return value
   */
  public static Value getValue(
      Document document, String field, boolean loadIfNecessary ) {

    Application application = document.getApplication();

    try {
      return getValue( application,
        new DocumentLink( document ), field, loadIfNecessary );
    } catch( DataNotFoundException ex ) {
      // Missing documents give null, so this overload declares no checked exception.
      return null;
    } // try..catch

  } // getValue



}
