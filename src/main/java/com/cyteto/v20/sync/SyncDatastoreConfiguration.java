/*
 * Preconfigures a snapshot datastore configuration for synchronization: an SQL, multi-client,
 * full-featured store named Sync on the Default JDBC setting, with caching and structure checks on
 * and its template directory set to config/templates/sync.
 */
package com.cyteto.v20.sync;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * Configuration for datastore synchronization.
 * 
 */
public class SyncDatastoreConfiguration extends SnapshotDatastoreConfiguration {


  private static final long serialVersionUID = 1L;
  
  
  public SyncDatastoreConfiguration() {
  
    setType( DatastoreType.SQL );
    
    setName ( "Sync" );
    setJDBC ( "Default" );
    setTablePrefix ( "" );
    setTablePrefix2 ( "" );
    setColumnPrefix ( "" );
    setSystemPrefix ( "" );
    setMultiClientSystemPrefix ( "" );
    // All other prefixes are set empty, so this is the only non-empty prefix.
    setMultiClientTablePrefix( "sync" );
    setFullFeatured( true );
    setUseCache( true );
    setSupportCheckStructure( true );
    
    setTemplateDirectory( "config/templates/sync" );
    
    setInitClient( false );
    setMultiClientDatastore( true );
    
  }
  
  
}
