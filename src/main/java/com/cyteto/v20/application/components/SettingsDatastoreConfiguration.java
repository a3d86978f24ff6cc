/*
 * Fixes the settings of the "Settings" datastore. It is an XML store with caching under
 * data/settings, with no compound documents and client initialization turned on. Its templates
 * come from config/templates/settings.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class SettingsDatastoreConfiguration
	extends SnapshotDatastoreConfiguration
{

	private static final long serialVersionUID = 1L;

	/**
	 * Public name of the store, also passed to setName in the constructor.
	 */
	public static final String DATASTORE_NAME = "Settings";
	
	
	public SettingsDatastoreConfiguration()
	{
        setType( DatastoreType.XML );
        setName( DATASTORE_NAME );
        setPath( "data/settings" );
        setUseCache( true );
        setSupportCompoundDocuments( false );
        setSupportCheckStructure( true );
        setInitClient( true );
        setTemplateDirectory( "config/templates/settings" );
        setInitOrder( -1000 );
	}

}
