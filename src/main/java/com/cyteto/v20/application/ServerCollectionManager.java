/*
 * Caches named value lists for the server, keyed by client id and name, where a null client id
 * marks a list shared by all clients. reload fills the cache from Collection documents in the
 * Collections XML datastore and then puts back the lists registered as reloadable. Between
 * reloads, datastore events for those documents update single entries. Lookups try the shared key
 * first and then the client's key, which is "0" when multi-client collections are off. Every
 * method that reads or writes the maps is synchronized on the instance.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.application.components.EnumCollection;
import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreConfigs;
import com.cyteto.v20.datastore.DatastoreConfiguration;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.XMLDatastore;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.event.DatastoreListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.multiclient.ClientManagerConfig;
import com.cyteto.v20.multiclient.impl.AllClients;
import com.cyteto.v20.multiclient.impl.StandardClient;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.collections.StrictHashMap;
import com.cyteto.v20.util.collections.StrictMap;

import java.util.Iterator;
import java.util.Map;

public class ServerCollectionManager implements ServerComponent, OrderedReloadable, DatastoreListener
{

  /**
   * Holds every cached list, both the ones loaded from the datastore and the ones set through
   * setCollection.
   */
  private StrictMap<CacheKey, ValueList> collections = new StrictHashMap<CacheKey, ValueList>();
  /**
   * Lists that implement ReloadableCollection are kept apart, because reload clears collections
   * and must put these back.
   */
  private StrictMap<CacheKey , ReloadableCollection> reloadables = new StrictHashMap<CacheKey , ReloadableCollection>();
  /**
   * Read from the client manager config on each reload; it decides which client id lookups use.
   */
  private boolean multiClient;


  public ServerCollectionManager()
  {
    // Loads the cache before registering for datastore events.
    reload();
    DatastoreEventManager.getInstance().addListener( this );
  }


  @Override
  public synchronized void reload()
  {
    multiClient = ClientManagerConfig.getInstance().getMultiClientCollections();
    collections.clear();
    Query query = Query.create( false, "Collection" );
    // In multi-client mode the documents of all clients are read, otherwise only those of the
    // standard client.
    if(multiClient)
    {
      query.setClientAccess( AllClients.ALL_CLIENTS );
    }
    else
    {
      query.setClientAccess( StandardClient.STANDARD_CLIENT );
    }
    DatastoreConfiguration datastoreConfig = DatastoreConfigs.get( "Collections" );
    // A separate XMLDatastore over the Collections configuration, using the standard client,
    // serves only this query.
    XMLDatastore xmlDatastore = new XMLDatastore( null, datastoreConfig, DocumentPoolConfig.getInstance(),
        StandardClient.STANDARD_CLIENT );
    QueryIterator iterator = new QueryIterator()
    {

      @Override
      public boolean iterate( Document document, boolean useAccessControl )
      {
        String currentName = document.stringValue( "Name" );
        ValueList currentCollection = document.collectionValue( "Entries" );
        // Each list is unlinked before it is cached, as is done for lists cached elsewhere in this
        // class.
        currentCollection.unlink();
        collections.put( new CacheKey( document.getClientId(), currentName ), currentCollection );
        return true;
      }
    };
    xmlDatastore.query( query, iterator );
    // Reloadable lists are reloaded and stored again under their original keys, since the clear
    // above removed them.
    Iterator<Map.Entry<CacheKey,ReloadableCollection>> i = reloadables.entrySet().iterator();
    while ( i.hasNext() )
    {
      Map.Entry<CacheKey,ReloadableCollection> entry = i.next();
      entry.getValue().reload();
      entry.getValue().unlink();
      collections.put( entry.getKey() , entry.getValue() );
    }
  }


  public synchronized ValueList getCollection( String clientId, String name )
  {
    // A shared entry (null client id) takes precedence over any client entry of the same name.
    CacheKey key = new CacheKey( null, name );
    ValueList collection = collections.get( key );
    if(collection == null)
    {
      if(!multiClient)
      {
        // In single-client mode all client entries live under id "0".
        clientId = "0";
      }
      key = new CacheKey( clientId, name );
      collection = collections.get( key );
      if ( collection == null )
      {
        // "Empty" is created on demand as an empty list and cached under the client key; any other
        // missing name gives null.
        if( name.equals( "Empty" ) )
        {
          collection = new ValueList();
          collections.put( key, collection );
        }
      }
    }
    else
    {
      collection.unlink();
    }
    // Callers receive a new ValueList built from the cached one, not the cached object.
    return collection == null ? null : new ValueList( collection );
  }


  public synchronized void setCollection( String clientId, String name, ValueList data )
  {
    data.unlink();
    collections.put( new CacheKey( clientId, name ), data );
    if(data instanceof ReloadableCollection)
    {
      // Registering the list here lets reload refresh it and put it back.
      reloadables.put( new CacheKey( clientId , name ) , (ReloadableCollection)data );
    }
  }


  public synchronized void setCollection( String name, ValueList data )
  {
    // A null client id stores the list as shared, visible to every client.
    setCollection( null, name, data );
  }


  /**
   * Uses the same lookup as getCollection but never creates "Empty", so it returns false for
   * "Empty" until that list is first fetched.
   */
  public synchronized boolean has( String clientId, String name )
  {
    CacheKey key = new CacheKey( null, name );
    if(collections.containsKey( key ))
    {
      return true;
    }
    if(!multiClient)
    {
      clientId = "0";
    }
    key = new CacheKey( clientId, name );
    return collections.containsKey( key );
  }


  @Override
  public int getOrder()
  {
    return SERVER_COLLECTION_MANAGER;
  }


  private class CacheKey extends SimpleCompoundKey
  {
    public CacheKey( String clientId, String name )
    {
      super( clientId, name );
    }
  }


  @Override
  public void wasChanged( Document document )
  {
    checkReload( document, false );
  }


  @Override
  public void wasCreated( Document document )
  {
    checkReload( document, false );
  }


  @Override
  public void wasDeleted( Document document )
  {
    checkReload( document, true );
  }


  /**
   * Handles only Collection documents from the datastore named Collections that have both Name and
   * Entries; a delete removes the entry, and a create or change replaces it.
   */
  private synchronized void checkReload( Document document, boolean remove )
  {
    Datastore datastore = document.getDatastore();
    if ( datastore != null )
    {
      if ( datastore.getName().equals( "Collections" ) )
      {
        if ( document.getType().equals( "Collection" ) )
        {
          if ( document.has( "Entries" ) && document.has( "Name" ) )
          {
            String name = document.stringValue( "Name" );
            ValueList valueList = document.collectionValue( "Entries" );
            CacheKey key = new CacheKey( document.getClientId(), name );
            if ( remove )
            {
              collections.remove( key );
            }
            else
            {
              valueList.unlink();
              collections.put( key, valueList );
            }
          }
        }
      }
    }
  }


  public static ServerCollectionManager getInstance()
  {
    return Server.getServer().getComponentOfType( ServerCollectionManager.class );
  }


  /**
   * The collection name comes from the EnumCollection itself, and the list is stored as shared.
   */
  public void add( Class<? extends Enum<?>> enumType )
  {
    EnumCollection collection = new EnumCollection( this, enumType );
    setCollection( collection.getCollectionName(), collection );
  }


  public void add( String name, Class<? extends Enum<?>> enumType )
  {
    EnumCollection collection = new EnumCollection( this, enumType );
    setCollection( name, collection );
  }


  /**
   * Follows the same lookup order as getCollection: the shared entry first, then the client's, with
   * client "0" in single-client mode.
   */
  public synchronized void addEntryToCollection( String clientId, String collectionName, Value newEntry )
  {
    CacheKey key = new CacheKey( null, collectionName );
    ValueList collection = collections.get( key );
    if(collection == null)
    {
      // The key ends up as the one the list was looked up under, and the reloadable registered
      // under that key gets the entry too; when it is the same object, the contains check keeps
      // the entry from being added twice.
      key = new CacheKey( multiClient ? clientId : "0", collectionName );
      collection = collections.get( key );
    }
    if(!collection.contains( newEntry ))
    {
      collection.add( newEntry );
    }
    collection = reloadables.get( key );
    if(collection != null && !collection.contains( newEntry ))
    {
      collection.add( newEntry );
    }
  }

}
