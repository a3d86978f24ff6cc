/*
 * Fixes the settings of the datastore named "Config". It is an XML store with caching, kept under
 * the config directory and not shared across clients. Its templates come from
 * config/templates/config and its document actions from a fixed package.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class ConfigDatastoreConfiguration
	extends SnapshotDatastoreConfiguration
{

	private static final long serialVersionUID = 1L;

	
	public ConfigDatastoreConfiguration()
	{
		setName( "Config" );
		setPath( "config" );
		setTemplateDirectory( "config/templates/config" );
		setUseCache( true );
		setType( DatastoreType.XML );
		setSupportCheckStructure( true );
		setMultiClientDatastore( false );
		setDocumentActions( "com.cyteto.v20.action.templates.config" );
	}

}
