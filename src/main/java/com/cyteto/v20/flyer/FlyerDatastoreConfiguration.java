/*
 * Presets a snapshot datastore configuration for the Flyer folder metadata: an SQL store named
 * "Flyer" on the "Default" JDBC connection, with its table, column and system prefixes set and
 * caching and structure checks enabled.
 */
package com.cyteto.v20.flyer;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class FlyerDatastoreConfiguration extends SnapshotDatastoreConfiguration {

  private static final long serialVersionUID = 1L;
  
  
  public FlyerDatastoreConfiguration() {
    setType( DatastoreType.SQL );
    setName( "Flyer" );
    setJDBC( "Default" );
    setTablePrefix( "fly" );
    setTablePrefix2( "FLYER" );
    setColumnPrefix( "fly" );
    setSystemPrefix( "fly" );
    setMultiClientTablePrefix( "fl" );
    setMultiClientSystemPrefix( "flxref" );
    setFullFeatured( true );
    setUseCache( true );
    setSupportCheckStructure( true );
    setInitClient( false );
  }
  
  
  
}
