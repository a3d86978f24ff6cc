/*
 * Datastore with no backing storage, for documents that exist only in memory. Every insert,
 * update, delete, structure check and per-client initialization succeeds without doing anything. A
 * load by link returns the document the link already resolves to, and queries return null. The
 * constructor uses a snapshot configuration named "Temp" and registers the new instance in the
 * application's datastores. getInstance fetches the component of this type from the application.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;

import java.util.Set;

/**
 * Datastore without real data store for accessing non-persisted documents.
 */
public class TempDatastore
    extends AbstractDatastore
    implements ApplicationComponent {

  private static final long serialVersionUID = 1;


  public TempDatastore(
      Application application,
      DocumentPoolConfig documentPoolConfig ) {

    // Configuration, translator and local time come from static helpers because they must exist
    // before the superclass constructor runs, when no instance state is available yet.
    super(
        application,
        null,
        createConfig(),
        documentPoolConfig,
        DatastoreEventManager.getInstance(),
        createTranslator( application ),
        createLocalTime( application ) );

    // Runs for every construction, including copies made by newInstance, so each new instance is
    // added to the application's datastores.
    application.getDatastores().add( this );

  }


  private static DatastoreConfiguration createConfig() {

    SnapshotDatastoreConfiguration config = new SnapshotDatastoreConfiguration();
    config.setName( "Temp" );
    return config;

  }



  @Override
  public boolean isInitializedForClient(
      Client client, boolean forLogin ) {

    // Always initialized
    return true;

  }



  @Override
  public void initialize(
      Client client, Client template, MemoryLog log ) {

    // Nothing to do
  }



  @Override
  public void deleteClientData(
      Client client ) throws DatastoreException {

    // Nothing to be deleted

  }



  @Override
  public Datastore newInstance() {

    // The copy shares the application and the document pool configuration of this instance.
    return new TempDatastore(
        application,
        getDocumentPoolConfig() );

  }



  @Override
  public CollectionDocument queryImpl(
      Query query, QueryIterator iterator ) {

    // Returns null rather than an empty collection, so callers get null for every query.
    return null;

  }


  @Override
  public void loadImpl(
      Document document ) throws DataNotFoundException {

    // Nothing to be done

  }



  @Override
  public LoadedDocument loadImpl(
      String clientId,
      DocumentLink documentLink ) throws DataNotFoundException, AccessException {

    // Succeeds only when the link is non-null and checkDocument yields a document. A null link, or
    // a link with no document attached, ends in DataNotFoundException, which is given the link
    // even when it is null.
    if( documentLink != null ) {

      Document document = documentLink.checkDocument();
      if( document != null ) {

        return new LoadedDocument( document );

      }

    }

    throw new DataNotFoundException( documentLink );

  }



  @Override
  public boolean insertImpl(
      Document document ) throws DuplicateKeyException, DatastoreException {

    // Reports success without storing anything, so the document stays only in memory.
    return true;

  }



  @Override
  public boolean updateImpl(
      Document document,
      Set< String > updateHints ) throws DataNotFoundException, DatastoreException {

    // Likewise reports success; the update hints are ignored.
    return true;

  }



  @Override
  public void deleteImpl(
      Document document,
      String archiveName ) throws DataNotFoundException, DatastoreException {

    // Nothing to be done

  }


  @Override
  protected void checkStructureImpl(
      boolean addNewFields ) {

    // Nothing to be checked

  }


  public static TempDatastore getInstance( Application application ) {

    return application.getComponentOfType( TempDatastore.class );

  }

}
