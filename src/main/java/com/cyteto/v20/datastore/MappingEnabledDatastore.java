package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;

/**
 * Datastore able to map documents between the default datastore and itself.
 */
public interface MappingEnabledDatastore 
	 extends Datastore {


	/** 
	 * First, the specified custom document is populated 
	 * using attribute mapping for the given default document.
	 * Thereafter the custom document is loaded using 
	 * the same attribute mapping. Thereafter the default document is
	 * populated with the data of the custom document using attribute
	 * mapping again. 
	 *  
	 * @param defaultDSDocument 
	 *   Unique keys must be set for the mapping process
	 *   to identify the matching custom document.
	 *   
	 * @param mappingProcessor
	 * @throws DatastoreException
	 */
	public void load( Document defaultDSDocument, TemplateMappingProcessor mappingProcessor ) throws DatastoreException;


	/** Loads the given custom document by its attribute values. */
	public void loadByAttributes( Document customDSDocument ) throws DataNotFoundException;


	/**
	 * Returns the processor that is used to map documents.
	 */
	public TemplateMappingProcessor getTemplateMappingProcessor();


}
