package com.cyteto.v20.document.importProcessor;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.DocumentValidityTypes;
import com.cyteto.v20.document.mapping.TemplateMappingEntity;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessorException;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.BaseException;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class describes a base for processors who integrate TemplateMappingProcessor.
 * Other importers should inherit from this abstract class.
 */
public abstract class TMPBasedImportProcessor implements DocumentImportProcessor, RuntimeEnvironment{

	private boolean isRunning = false;
	protected Datastore defaultDatastore;
	protected MappingEnabledDatastore importDatastore;
	public Logger logger;
	protected TemplateMappingProcessor mappingProc;
	protected Document customDoc;
	protected Document identifiedDoc;
	
	public TMPBasedImportProcessor(Datastore defaultDatastore, MappingEnabledDatastore importDatastore, Logger logger){
		// Passes the logger to the mapping processor before anything else; a null importDatastore
		// fails here.
		importDatastore
				.getTemplateMappingProcessor()
					.setLogger(getClass(), logger);
		
		this.defaultDatastore = defaultDatastore;
		this.importDatastore = importDatastore;
		this.logger = logger;
	}

	/**
	 * This method tries to start an import process. It fails if an import is already running.
	 * @throws ImportException errors thrown during start import
	 */
	public void startImport() throws ImportException{
		// A plain, unsynchronized flag; only one start is accepted until stopImport is called.
		if (!isRunning){
			isRunning = true;
		}

		else {
			throw new ImportException(
	        			logger
	        				, new LocalizedString(
	        						"LdapImport"
	        						, "An import process is already running. Please try again later."));
		}
	}
	/**
	 * This method stops a import process;
	 */
	public void stopImport(){
		isRunning = false;
	}

	/**
	 * This method queries all once at default datastore and custom datastore to update
	 * existing documents or add new documents.
	 * @throws ImportException errors thrown during import
	 */
	@SuppressWarnings({"unused", "rawtypes"})
	protected void updateOrAdd() throws ImportException {

		mappingProc = importDatastore.getTemplateMappingProcessor();
		
		// Entities are handled in the order the mapping processor returns them.
		List orderedEntities = mappingProc.getMappingEntities();
		Iterator i = orderedEntities.iterator();
		while (i.hasNext()){
			TemplateMappingEntity entity = (TemplateMappingEntity) i.next();
			
      Query q = new Query();
			q.addType(entity.getDefaultDSTemplateName());
			// get all projectile documents which belong to the current entity
			CollectionDocument allProjectile = defaultDatastore.query(q);
			
			q = new Query();
			q.setDocumentType(entity.getCustomDSTemplateName());
			// get all custom documents which belongs to the current entity
			CollectionDocument allCustom = importDatastore.query(q);
			
			Iterator j = allCustom.toList().iterator();
			while(j.hasNext()){
				// customDoc and identifiedDoc are fields so mapping actions can read them through
				// the RuntimeEnvironment getters during executeAction.
				customDoc = (Document) j.next();
				identifiedDoc = null;
				// try to identify the current custom document in projectile
				try {
					identifiedDoc = mappingProc.findDefaultDSDocument(customDoc, allProjectile);
				} catch (TemplateMappingProcessorException e1) {
					logger.error("Error while trying to identify Document: "+customDoc.toString());
					// A document that cannot be identified is skipped and the loop goes on with
					// the next one.
					continue;
				}		
				// if the custom document could not be found in projectile then add it to projectile
				if (identifiedDoc == null){
					Document newProjectileDoc = null;
					try {
						newProjectileDoc = entity.getMappingAction("addDefault").executeAction(this);
					} catch (TemplateMappingProcessorException e2) {
						logger.error("Mapping-Error on Document: "+customDoc.toString());
						continue;
					}
					if (newProjectileDoc == null){
						logger.error("Mapping-Error on Document: "+customDoc.toString());
						continue;
					}
					// check whether we are allowed to save the new document to projectile
					DocumentValidity validity = newProjectileDoc.getValidity(true);
					try {
						// Validity above 1 blocks saving; the new document is then logged and
						// dropped.
						if (validity != null && validity.getValidity() > DocumentValidityTypes.WARNINGS){
							logger.error("Document cannot be saved because of validity error:\n"+newProjectileDoc.debug());
							continue;
						}
						newProjectileDoc.save(false, false);
						logger.info("A new Document has been successfully created in Projectile:\n"+newProjectileDoc.debug());
						continue;
					} catch (BaseException e) {
						logger.error("Error while saving Document in Projectile: "+newProjectileDoc.toString());
						continue;
					}
				}
				// if the custom document could be found, then update it, by mapping the current custom systems entry to projectile
				boolean updated = false;
				try{
					// An update counts as done only when the action returns a non-null document; a
					// mapping error leaves it false and nothing is saved.
					updated = entity.getMappingAction("updateDefault").executeAction(this) != null;
				}	catch (TemplateMappingProcessorException e2){
					logger.error("Error while mapping Document:\n"+customDoc.debug());
				}
				// check whether the mapping process for this document was successful or not, and whether we are allowed to save
				if (updated) {
					try {
						identifiedDoc.save(true);
						logger.info("\n\nDocument "+identifiedDoc.toString()+" has been successfully updated:\n"+identifiedDoc.debug());
					} catch (BaseException e) {
						logger.error("Error while saving Document in Projectile: "+e.toString()+"\n"+identifiedDoc.toString());
					}
				}
			}
		}

	}

  public TemplateMappingProcessor getTemplateMappingProcessor() {
    return mappingProc;
  }

  public Document getCustomDocument() {
    return customDoc;
  }

  public Document getIdentifiedDocument() {
    return identifiedDoc;
  }

}
