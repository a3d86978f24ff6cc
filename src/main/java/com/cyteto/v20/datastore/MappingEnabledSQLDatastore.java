/*
 * SQL datastore that exchanges data with a default-datastore document through attribute mapping.
 * load derives a custom document from the default one, fills it from SQL with loadByAttributes,
 * then copies its data back through an Action_UpdateDefaultDSDocument. The XML-configured mapping
 * processor is created lazily on first use from the configured path and tied to the application's
 * default datastore and to this one.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.datastore.sql.ConnectionPoolConfig;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.mapping.action.Action_UpdateDefaultDSDocument;
import com.cyteto.v20.document.mapping.action.MappingActionExecuter;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;
import com.cyteto.v20.document.mapping.processor.XMLConfiguredTemplateMappingProcessor;
import com.cyteto.v20.locale.encoding.EncodingManager;

public class MappingEnabledSQLDatastore 
	   extends SQLDatastore 	 
	   implements MappingEnabledDatastore 
{

	private static final long serialVersionUID = 1L;

	private TemplateMappingProcessor mappingProcessor;
	
	private String mappingProcPath;
	

	public MappingEnabledSQLDatastore( Application application, DatastoreConfiguration config, 
			JdbcConfigurationContainer jdbcConfigurations, EncodingManager encodingManager,
			DocumentPoolConfig poolConfig, ConnectionPoolConfig connectionPoolConfig,
			EncryptionManager encryptionManager
	) throws ClassNotFoundException {
		super( application, config, jdbcConfigurations, encodingManager, poolConfig, connectionPoolConfig, encryptionManager, application, application );
		
		mappingProcPath = config.getMappingProcessorConfigPath();
	}


	/**
	 * Idempotent: the processor is created once, on the first call from any of the public methods.
	 */
	private void init() {
		if ( mappingProcessor != null ) {
			return;
		}
		
		mappingProcessor
		   = new XMLConfiguredTemplateMappingProcessor( mappingProcPath, this.application.getDefaultDatastore(), this );
	}
	
	
	@Override
	public void load( Document defaultDSDocument, TemplateMappingProcessor mappingProcessor) throws DatastoreException {
		init();
		
		// The mapping processor passed in, not the lazily created field, shapes the query document
		// here and the copy back.
		Document ldapDoc = mappingProcessor.prepareCustomDSDocumentQuery( defaultDSDocument );
		this.loadByAttributes( ldapDoc );
		MappingActionExecuter action 
			= new Action_UpdateDefaultDSDocument( ldapDoc, defaultDSDocument, mappingProcessor );
		action.execute();
	}


	@Override
	public void loadByAttributes( Document customDSDocument ) throws DataNotFoundException {
		init();
		
		Query q = Query.buildQueryFromDocument( customDSDocument );
		CollectionDocument result = query( q );
		// Exactly one match is required; zero or several rows both raise DataNotFoundException
		// before anything is copied into the given document.
		if ( result.getDocumentCount() != 1 ) {
			throw new DataNotFoundException( customDSDocument );
		}
		// Copies the found document's data into the caller's document in place, so the caller's
		// own reference sees the loaded values.
		customDSDocument.cloneFrom( result.getDocument( 0 ), true, false, false );
	}


	@Override
	public TemplateMappingProcessor getTemplateMappingProcessor() {
		init();
		return mappingProcessor;
	}

}
