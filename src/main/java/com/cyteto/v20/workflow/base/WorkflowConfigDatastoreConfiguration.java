/*
 * Configures the snapshot datastore named "WorkflowConfig" as an XML store under config/workflow,
 * with caching, structure checks and client initialisation on and compound documents off. Its
 * templates come from config/templates/workflowconfig and its document actions from the
 * com.cyteto.v20.workflow.config package.
 */
package com.cyteto.v20.workflow.base;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 *	Configuration for a WorkflowConfig datatstore.
 */
public class WorkflowConfigDatastoreConfiguration extends SnapshotDatastoreConfiguration {

	private static final long serialVersionUID = 1L;
	
	public static final String DATASTORE_NAME =
			"WorkflowConfig";
	
	
	public WorkflowConfigDatastoreConfiguration() {
		setType( DatastoreType.XML );
		setName( DATASTORE_NAME );
		setPath( "config/workflow" );
		setUseCache( true );
		setSupportCompoundDocuments( false );
		setSupportCheckStructure( true );
		setInitClient( true );
		setTemplateDirectory( "config/templates/workflowconfig" );
		setDocumentActions( "com.cyteto.v20.workflow.config" );
	}
	

}
