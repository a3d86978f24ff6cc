/*
 * Sets up the SQL datastore for the workflow documents: it takes the name
 * WorkflowTemplates.DATASTORE_NAME, matching the name the workflow templates are bound to, uses
 * the Default JDBC setting, and fixes table, column and system prefixes for single- and
 * multi-client layouts.
 */
package com.cyteto.v20.workflow.osworkflow.persistence;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class WorkflowDatastoreConfiguration extends SnapshotDatastoreConfiguration {

    private static final long serialVersionUID = 1L;

    public WorkflowDatastoreConfiguration() {
        setType( DatastoreType.SQL );
        setName( WorkflowTemplates.DATASTORE_NAME );
        setJDBC( "Default" );
        setTablePrefix( "wf" );
        setTablePrefix2( "WORKFLOW" );
        setColumnPrefix( "wf" );
        setSystemPrefix( "wf" );
        setMultiClientTablePrefix( "wo" );
        setMultiClientSystemPrefix( "woxref" );
        setFullFeatured( true );
        setUseCache( true );
        setSupportCheckStructure( true );
        setInitClient( false );
    }
}
