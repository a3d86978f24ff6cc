/*
 * Keeps documents in a HashMap keyed by DocumentLink and answers the AbstractDatastore storage
 * hooks (query, load, insert, update, delete) against that map. Each hook builds or takes a
 * DocumentLink to find the entry. Queries and link-based loads hand back new Document objects
 * built from the stored ones. Inserts store a new Document built from the input, and updates write
 * into the stored entry in place. Successful operations mark the caller's or returned document as
 * Saved, while the client and structure hooks do nothing or report true.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.datastore.views.CompoundSpecFactory;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Uses a Map to keep in-memory data.
 * 
 */
public class MemoryDatastore extends AbstractDatastore {

  private static final long serialVersionUID = 1L;

  /**
   * Holds each stored document under the DocumentLink built from it; every storage hook reads or
   * writes only this map, and clear() empties it.
   */
  private Map<DocumentLink, Document> data = new HashMap<>();

  /**
   * Constructor.
   * 
   * @param name
   * @param application
   * @param config
   * @param documentPoolConfig
   */
  public MemoryDatastore(
      String name,
      Application application,
      DatastoreConfiguration config,
      DocumentPoolConfig documentPoolConfig
  ) {

    // Uses the caller's configuration, the shared DatastoreEventManager instance, and a translator
    // and local time derived from the application.
    super(
        application,
        new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ),
        config,
        documentPoolConfig,
        DatastoreEventManager.getInstance(),
        createTranslator( application ),
        createLocalTime( application )
      );

  }

  /**
   * Constructor.
   * 
   * @param name
   * @param application
   * @param documentPoolConfig
   */
  public MemoryDatastore(
      String name,
      Application application,
      DocumentPoolConfig documentPoolConfig
  ) {

    // Builds a SnapshotDatastoreConfiguration from the name instead of taking a configuration.
    super(
        application,
        new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ),
        new SnapshotDatastoreConfiguration( name ),
        documentPoolConfig,
        DatastoreEventManager.getInstance(),
        createTranslator( application ),
        createLocalTime( application )
      );

  }

  /**
   * Constructor.
   * 
   * @param name
   * @param application
   * @param documentPoolConfig
   * @param datastoreEventManager
   * @param translator
   */
  public MemoryDatastore(
      String name,
      Application application,
      DocumentPoolConfig documentPoolConfig,
      DatastoreEventManager datastoreEventManager,
      Translator translator
  ) {

    // The caller supplies the event manager and translator; only the local time is derived from
    // the application.
    super(
        application,
        new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ),
        new SnapshotDatastoreConfiguration( name ),
        documentPoolConfig,
        datastoreEventManager,
        translator,
        createLocalTime( application )
      );

  }

  /**
   * Constructor.
   * 
   * @param application
   * @param config
   * @param documentPoolConfig
   */
  public MemoryDatastore(
      Application application,
      DatastoreConfiguration config,
      DocumentPoolConfig documentPoolConfig ) {

    // This form is the one newInstance() calls, reusing the current configuration and pool
    // configuration.
    super(
        application,
        new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ),
        config,
        documentPoolConfig,
        DatastoreEventManager.getInstance(),
        createTranslator( application ),
        createLocalTime( application )
      );

  }

  /**
   * @see com.cyteto.v20.datastore.AbstractDatastore#queryImpl(com.cyteto.v20.datastore.Query, com.cyteto.v20.datastore.QueryIterator)
   */
  @Override
  public CollectionDocument queryImpl(
      Query query,
      QueryIterator iterator
  ) {

    // Scans every stored document, so results arrive in HashMap iteration order unless sorted
    // below.
    Iterator<Document> i = data.values().iterator();

    while ( i.hasNext() ) {

      Document document = i.next();

      if ( query.evaluateDocument( document ) ) {

        // Each match is passed on as a new Document object built from the stored one, not as the
        // map entry itself.
        Document copy = new Document( document, true, false );
        copy.setChangeState( ChangeState.Saved );

        // The boolean that iterate returns is not used here; every match is offered regardless.
        iterator.iterate( copy, query.getAccessControl() );

      }

    }

    // sorting?
    if ( iterator instanceof CollectedQueryResult ) {

      // Sorting only happens when results are collected; other iterators have already received the
      // documents unsorted.
      if ( query.getSorting() != null ) {
        ( (CollectedQueryResult) iterator ).sort( query.getSorting().getComparator( application ) );
      }

      return ( (CollectedQueryResult) iterator ).getData();

    }

    // For non-collecting iterators no collection is returned, and the documents are reachable only
    // through the iterate callbacks.
    return null;

  }

  /**
   * @see com.cyteto.v20.datastore.AbstractDatastore#loadImpl(com.cyteto.v20.document.Document)
   */
  @Override
  public void loadImpl(
      Document document
  ) throws DataNotFoundException {

    // The key is built from the document itself; an absent entry ends in DataNotFoundException
    // before anything is changed.
    Document loadedDocument = data.get( new DocumentLink( document ) );

    if ( loadedDocument == null )
      throw new DataNotFoundException( document );

    // Fills the caller's own object from the stored entry instead of returning a new one, then
    // marks it Saved.
    document.cloneFrom(
        loadedDocument,
        true,
        false,
        false );

    document.setChangeState( ChangeState.Saved );

  }

  /**
   * @see com.cyteto.v20.datastore.AbstractDatastore#loadImpl(java.lang.String, com.cyteto.v20.document.DocumentLink)
   */
  @Override
  public LoadedDocument loadImpl(
      String clientId,
      DocumentLink documentLink
  ) throws DataNotFoundException, AccessException {

    // Looks up by the given link directly; clientId plays no part in the lookup.
    Document loadedDocument = data.get( documentLink );

    if ( loadedDocument == null )
      throw new DataNotFoundException( documentLink );

    // Returns a new Document object built from the stored one, wrapped in a LoadedDocument.
    Document document = new Document( loadedDocument, true, false );

    document.setChangeState( ChangeState.Saved );

    return new LoadedDocument( document );

  }

  /**
   * @see com.cyteto.v20.datastore.AbstractDatastore#insertImpl(com.cyteto.v20.document.Document)
   */
  @Override
  public boolean insertImpl(
      Document document
  ) throws DuplicateKeyException, DatastoreException {

    DocumentLink link = new DocumentLink( document );
    
    // An existing entry under the same link rejects the insert with DuplicateKeyException, leaving
    // the map unchanged.
    if ( data.get( link ) != null )
      throw new DuplicateKeyException( document );
    
    // The map keeps its own Document object built from the input, not the caller's reference.
    data.put(
        link,
        new Document( document, true, false )
      );
    
    // The document is marked Saved only after the put has completed.
    document.setChangeState( ChangeState.Saved );
    
    return true;
    
  }

  /**
   * @see com.cyteto.v20.datastore.AbstractDatastore#updateImpl(com.cyteto.v20.document.Document, java.util.Set)
   */
  @Override
  public boolean updateImpl(
      Document document,
      Set<String> updateHints
  ) throws DataNotFoundException, DatastoreException {

    // Update requires an existing entry, and updateHints are not consulted.
    Document loadedDocument = data.get( new DocumentLink( document ) );

    if ( loadedDocument == null )
      throw new DataNotFoundException( document );

    // Writes the caller's data into the stored object in place, so the map key stays the same.
    loadedDocument.cloneFrom(
        document,
        true,
        false,
        false
      );
    
    document.setChangeState( ChangeState.Saved );

    return true;

  }

  /**
   * @see com.cyteto.v20.datastore.AbstractDatastore#deleteImpl(com.cyteto.v20.document.Document, java.lang.String)
   */
  @Override
  public void deleteImpl(
      Document document,
      String archiveName
  ) throws DataNotFoundException, DatastoreException {

    DocumentLink link = new DocumentLink( document );
    
    // A missing entry throws before removal; archiveName is not used.
    if ( data.get( link ) == null )
      throw new DataNotFoundException( document );
    
    data.remove( link );

  }

  /**
   * @see com.cyteto.v20.datastore.AbstractDatastore#checkStructureImpl(boolean)
   */
  @Override
  public void checkStructureImpl( boolean addNewFields ) {

  }

  /**
   * @see com.cyteto.v20.datastore.AbstractDatastore#isInitializedForClient(com.cyteto.v20.multiclient.Client, boolean)
   */
  @Override
  public boolean isInitializedForClient( Client client, boolean forLogin ) {
    // Always reports the datastore as ready, for login or otherwise, since no per-client setup
    // exists here.
    return true;
  }

  /**
   * @see com.cyteto.v20.datastore.AbstractDatastore#initialize(com.cyteto.v20.multiclient.Client, com.cyteto.v20.multiclient.Client, com.cyteto.v20.log.MemoryLog)
   */
  @Override
  public void initialize( Client client, Client template, MemoryLog log ) {

  }

  /**
   * @see com.cyteto.v20.datastore.AbstractDatastore#deleteClientData(com.cyteto.v20.multiclient.Client)
   */
  @Override
  public void deleteClientData( Client client ) {

  }

  /**
   * @see com.cyteto.v20.datastore.AbstractDatastore#newInstance()
   */
  @Override
  public Datastore newInstance() {

    // The new instance has the same configuration and pool configuration but its own empty map.
    return new MemoryDatastore(
        application,
        getConfig(),
        getDocumentPoolConfig()
      );

  }

  /**
   * Removes all documents kept in memory.
   */
  public void clear() {

    // Drops every stored document; configuration and event wiring are untouched.
    data.clear();

  }

}
