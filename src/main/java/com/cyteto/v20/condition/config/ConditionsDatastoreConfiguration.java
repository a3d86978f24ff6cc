/*
 * Configures the snapshot datastore that holds condition definitions. It is an XML store named
 * "Conditions" under config/conditions with templates from config/templates/conditions, caching
 * on, structure checks on and compound documents off.
 */
package com.cyteto.v20.condition.config;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.multiclient.ClientManagerConfig;

public class ConditionsDatastoreConfiguration extends SnapshotDatastoreConfiguration {

  private static final long serialVersionUID = 1L;

  public final static String DATASTORE_NAME = "Conditions";

  public ConditionsDatastoreConfiguration() {
    setType( DatastoreType.XML );
    setName( DATASTORE_NAME );
    setPath( "config/conditions" );
    setTemplateDirectory( "config/templates/conditions" );
    setUseCache( true );
    setSupportCompoundDocuments( false );
    setSupportCheckStructure( true );
    // Both client settings read the same client-manager flag, so they always switch on or off
    // together.
    setInitClient( ClientManagerConfig.getInstance().getMultiClientConditions() );
    setMultiClientDatastore( ClientManagerConfig.getInstance().getMultiClientConditions() );
  }

}
