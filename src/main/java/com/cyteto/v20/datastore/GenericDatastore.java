package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.views.CompoundSpecFactory;
import com.cyteto.v20.datastore.views.DataViewService;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.Document;

/** This datastore is the super class for any datastore that holds data.
 *
 */
public abstract class GenericDatastore extends AbstractDatastore {
	
	/**
	 * Base class for data-holding datastores that are built with the shared event manager together
	 * with an application-derived translator and local time.
	 */
	private static final long serialVersionUID = 1L;
	

	/** Creates a datastore.
	 * 
	 * @param application
	 * @param dataViewService
	 * @param config
	 * @param documentPoolConfig
	 */
	public GenericDatastore( String name, Application application, DataViewService dataViewService,
			DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig ) {
		// The name argument is not stored.
		super( application, dataViewService,
				config, documentPoolConfig, DatastoreEventManager.getInstance(), createTranslator( application ),
				createLocalTime( application ) );
	}

	
	/** Creates a datastore.
	 * 
	 * @param application
	 * @param config
	 * @param documentPoolConfig
	 */
	public GenericDatastore( Application application, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig ) {
		// When no view service is supplied, a default DataViewServiceImpl is created.
		super( application, new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ),
				config, documentPoolConfig, DatastoreEventManager.getInstance(), createTranslator( application ),
				createLocalTime( application )
		);
	}


	/** Sets an optional document definition (template) used for a given document type
	 * of this datastore.
	 * 
	 * @param definition
	 */
	public abstract void setDefinition( Document definition );


}
