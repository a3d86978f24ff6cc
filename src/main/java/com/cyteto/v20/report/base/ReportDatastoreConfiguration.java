/*
 * Preset snapshot datastore configuration for reports: an XML datastore named "Reports" at
 * data/reports, with no cache, compound documents or structure checks, and with client
 * initialization and multiple clients.
 */
package com.cyteto.v20.report.base;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class ReportDatastoreConfiguration extends SnapshotDatastoreConfiguration {

  private static final long serialVersionUID = 1L;

  public ReportDatastoreConfiguration() {
    setType( DatastoreType.XML );
    setName( "Reports" );
    setPath( "data/reports" );
    setUseCache( false );
    setSupportCompoundDocuments( false );
    setSupportCheckStructure( false );
    setInitClient( true );
    setMultiClientDatastore( true );
  }
  
}
