/*
 * Keeps a named application collection that holds the type of each global template of the
 * application's current datastore, and rebuilds it when that datastore name changes.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.SimpleApplicationCollection;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.util.StringUtils;

/**
 * Collection of the global template types of the current datastore.
 * 
 */
public class CurrentTemplates extends SimpleApplicationCollection {


	private static final long serialVersionUID = 1L;
	

	public static final String COLLECTION_NAME = "BSM_CurrentTemplates"; 
	protected Application application;
	private String datastoreName;


	public CurrentTemplates( Application application ) {
		super( application.getCollectionManager(), COLLECTION_NAME );
		this.application = application;
		// The list is filled at once, but datastoreName is not set here, so a later checkForUpdate
		// may reload once more.
		reload();
	}



	/**
	 * No reload happens here, so the templates are loaded only by a later reload or checkForUpdate
	 * call.
	 */
	public CurrentTemplates( Application application, String collectionName ) {
		super( application.getCollectionManager(), collectionName );
		this.application = application;
	}


	public void reload() {
		clear();
		for ( DocumentTemplate template : Templates.getGlobalTemplates( application.getCurrentDatastoreName() ) ) {
			add( new Value( template.getType() ) );
		}
	}
	
	
	public String getCollectionName() {
		// Reading the name first brings the contents in line with the current datastore.
		checkForUpdate();
		return super.getCollectionName();
	}
	

	public void checkForUpdate() {
		if ( !StringUtils.equal( 
				application.getCurrentDatastoreName(), datastoreName, true, true, false ) 
		) {
			reload();
			// Stored after the reload, so later calls skip reloading while the name stays the
			// same.
			datastoreName = application.getCurrentDatastoreName();
		}
	}

}
