/*
 * A preset datastore configuration for report definitions: a generic, cached, multi-client
 * snapshot datastore named ReportDefinitions, with templates under
 * config/templates/reportdefinitions and with compound documents and structure checks turned off.
 */
package com.cyteto.v20.report.definitionDatastore;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class ReportDefinitionDatastoreConfiguration extends SnapshotDatastoreConfiguration {

    private static final long serialVersionUID = 1L;


    public ReportDefinitionDatastoreConfiguration() {
        setType( DatastoreType.GENERIC );
        setName( "ReportDefinitions" );
        setTemplateDirectory( "config/templates/reportdefinitions" );
        setSupportCompoundDocuments( false );
        setSupportCheckStructure( false );
        setMultiClientDatastore( true );
        setUseCache( true );
        // The class name is the fully qualified name of ReportDefinitionDatastore with a "pico:"
        // prefix.
        setClassname( "pico:" + ReportDefinitionDatastore.class.getName() );
    }

}
