/*
 * Configures an SQL datastore named "PropertySet" on the "Default" JDBC connection, with the
 * table, column and system prefixes for property storage, caching and structure checks enabled and
 * client initialisation off. The lifecycle methods do nothing, and getOrder places it in the
 * DATASTORE_CONFIGURATIONS reload group.
 */
package com.cyteto.v20.workflow.osworkflow.persistence;

import com.cyteto.v20.application.components.OrderedReloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

import org.picocontainer.Startable;

public class PropertySetDatastoreConfiguration extends SnapshotDatastoreConfiguration implements ServerComponent, Startable, OrderedReloadable {

	private static final long serialVersionUID = 1L;
	
	public PropertySetDatastoreConfiguration() {

		setType( DatastoreType.SQL );
		// DatastoreBasedPropertySet looks up its datastore in the container under this same name.
		setName( "PropertySet" );
 
		setJDBC( "Default" );
		setTablePrefix( "props" );
		setTablePrefix2( "PROPERTY" );
		setColumnPrefix( "props" );
		setSystemPrefix( "props" );
		setMultiClientTablePrefix( "pp" );
		setMultiClientSystemPrefix( "ppxref" );

		setFullFeatured( true );
		setUseCache( true );
		setSupportCheckStructure( true );
		setInitClient( false );

	}
	
	@Override
	public void reload() {
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	@Override
	public int getOrder() {
		return DATASTORE_CONFIGURATIONS;
	}

}
