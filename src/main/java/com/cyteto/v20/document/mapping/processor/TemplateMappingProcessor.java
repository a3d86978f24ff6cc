package com.cyteto.v20.document.mapping.processor;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.mapping.TemplateMappingEntity;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * An instance of this interface is used to process documents mapped using template-mapping descriptions.
 * A mapping-processor allows querying for documents, create new ones, or retrieve existing from the given
 * custom/default datastores.
 *
 * <p>
 * The implementation of the present data-mapper is intended to be used for mapping between documents in a default-datastore
 * and documents that are stored in a custom-data-store.
 * Furthermore, it is required that for each of those doc-types, a related mapping-entity is available. If this is not the case,
 * then an exception is thrown.
 * </p>
 */
public interface TemplateMappingProcessor {

    /**
     * Static constant, used as a key for the MAPPING_ACTION, which identifies a set of attributes in a document
     * that have to be copied to a document in a default-datastore.
     */
    public static final String MAPPING_ACTION_ADD_DEFAULT_DS_DOCUMENT    = "addDefault";

    /**
     * Static constant, used as a key for the MAPPING_ACTION, which identifies a set of attributes in a document
     * in the default-datastore, that are to be updated, using the document as source, from which
     * the attribute-value is retrieved.
     */
    public static final String MAPPING_ACTION_UPDATE_DEFAULT_DS_DOCUMENT = "updateDefault";

    /**
     * Static constant, used as a key for the MAPPING_ACTION which marks an employee as inactive.
     */
    public static final String MAPPING_ACTION_MARK_EMPLOYEE_INACTIVE    = "markEmployeeAsInactive";

    /**
     * Registers the logger under which errors for a service class are reported.
     */
    public void setLogger(Class serviceClass, Logger logger);

    /**
     * Returns the logger for this processor's service class, or null if none was registered.
     */
    public Logger getLogger();

    /**
     * Access the instance of the default-datastore from the implementing class.
     * @return The default datastore
     */
    public Datastore              getDefaultDatastore();

    /**
     * Access the instance of the custom-datastore from the implementing class.
     * @return The custom datastore
     */
    public MappingEnabledDatastore getCustomDatastore();

    /**
     * Uses the given document-type to create a document for the default-datastore.
     * @param type The document-type
     * @return The document created.
     */
    public Document  createDefaultDSDocument(String type);

    /**
     * Uses the given document-type to create a document for the custom-datastore.
     * @param type The document-type
     * @return The document created.
     */
    public Document  createCustomDSDocument(String type);

    /**
     * Builds a query document for the custom datastore that should match the given
     * default-datastore document.
     */
    public Document prepareCustomDSDocumentQuery(Document defaultDSDocument) throws TemplateMappingProcessorException;

    /**
     * Builds a query document for the default datastore that should match the given
     * custom-datastore document.
     */
    public Document prepareDefaultDSDocumentQuery(Document datastoreDocument) throws TemplateMappingProcessorException;

    /**
     * Returns the mapping-entity for a certain document_type in a certain datastore
     * @param docType The document-type.
     * @param isCustomDS True, if mapping-entity is wanted for custom-datastore, otherwise default-datastore.
     * @return The mapping-entity found
     * @throws TemplateMappingProcessorException Thrown, if entity not found
     */
    public TemplateMappingEntity               getMappingEntity(String docType, boolean isCustomDS) throws TemplateMappingProcessorException;

    /**
     * Returns all registered mapping entities.
     */
    public List                                getMappingEntities();

    /**
     * Receives a custom-datastore document, searches for it in the default-datastore and returns it.
     * @param customDSDoc A document in the custom-datastore, that will be evaluated in order to find the respective document
     * in the default-datastore.
     * @param defaultDSColl Collection-document from default-datastore, containing all candidates for identification.
     * @return Returns the document found in defaultDSColl.
     * @throws TemplateMappingProcessorException Thrown, if an error occurs.
     */
    public Document      findDefaultDSDocument(Document customDSDoc, CollectionDocument defaultDSColl) throws TemplateMappingProcessorException;

    /**
     * Receives a default-datastore document, searches for it in the custom-datastore and returns it.
     * @param defaultDSDoc A document in the default-datastore, that will be evaluated in order to find the respective document
     * in the custom-datastore.
     * @param customDSColl Collection-document from custom-datastore, containing all candidates for identification.
     * @return Returns the document found in customDSColl.
     * @throws TemplateMappingProcessorException Thrown, if an error occurs.
     */
    public Document      findCustomDSDocument(Document defaultDSDoc, CollectionDocument customDSColl) throws TemplateMappingProcessorException;

    /**
     * Creates an initial default-datastore document from a custom one.
     * @param customDSDoc The custom-datastore document to be used as a base-document for the new default-datastore document.
     * @return A default-datastore document.
     */
    public Document      createDefaultDSDocument(Document customDSDoc) throws TemplateMappingProcessorException;

    /**
     * Used to update a document of a datastore, according to the given property-mappings.
     * @param sourceDoc The source-document to be used for computing the target-document's properties.
     * @param targetDoc The target-document to be updated.
     * @param mappingProperties The property-mappers, indexed by field name of the target-document.
     * @return True, if at least one property of the target-document has been changed.
     */
    public boolean       populateDocument(Document sourceDoc, Document targetDoc, Map mappingProperties) throws TemplateMappingProcessorException;

}
