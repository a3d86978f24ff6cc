package com.cyteto.v20.document.mapping.processor;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.mapping.TemplateMappingEntity;
import com.cyteto.v20.document.mapping.keyMapper.TemplateKeyMapper;
import com.cyteto.v20.document.mapping.propertyMapper.PropertyMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base implementation for classes capable of processing Mapped-Templates
 */
public abstract class BaseTemplateMappingProcessor implements TemplateMappingProcessor {

    /**
     * Mapping entities, indexed by name of document-templates in default datastore.
     */
    protected Map mappingEntitiesByDefaultDS = new HashMap();

    /**
     * Mapping entities, indexed by name of document-templates in custom datastore.
     */
    protected Map mappingEntitiesByCustomDS = new HashMap();

    /**
     * Every registered mapping entity in registration order, holding the same objects as both
     * name-indexed maps.
     */
    protected List  entities = new ArrayList();

    protected Datastore defaultDatastore;

    private MappingEnabledDatastore customDatastore;

    /**
     * Shared by all processors in the JVM and keyed by service class, so two processors with the
     * same service class share one logger.
     */
    private static Map loggers = new HashMap();

    protected Class serviceClass;

    /**
     * Stores the logger under the given service class, which becomes this processor's service
     * class, so getLogger returns it.
     */
    public void setLogger(Class sericeClass, Logger logger) {
       serviceClass = sericeClass;
       loggers.put(sericeClass, logger);
    }

    /**
     * Looks up the logger by the serviceClass field; the result is null until a logger has been
     * stored under that key.
     */
    public Logger getLogger() {
        return (Logger) loggers.get(serviceClass);
    }
    
    /**
     * Constructor for subclasses.
     * @param defaultDatastore The default datatastore.
     * @param customDatastore The custom datastore.
     */
    public BaseTemplateMappingProcessor(Datastore defaultDatastore, MappingEnabledDatastore customDatastore) {
        this.defaultDatastore = defaultDatastore;
        this.customDatastore = customDatastore;
    }

    public Datastore getDefaultDatastore() {
        return defaultDatastore;
    }

    public MappingEnabledDatastore getCustomDatastore() {
        return customDatastore;
    }

    /**
     * Returns the mapping-entity for a certain document_type in a certain datastore
     * @param docType The document-type.
     * @param isCustomDS True, if mapping-entity is wanted for custom-datastore, otherwise default-datastore.
     * @return The mapping-entity found
     * @throws TemplateMappingProcessorException Thrown, if entity not found
     */
    public TemplateMappingEntity  getMappingEntity(String docType, boolean isCustomDS) throws TemplateMappingProcessorException {

        // The two maps are keyed by different template names, so the same docType can resolve
        // differently, or only in one, depending on the flag.
        Map h = isCustomDS ? mappingEntitiesByCustomDS : mappingEntitiesByDefaultDS;
        // containsKey is checked rather than testing get for null, so a key mapped to null is
        // still returned as null instead of throwing.
        if (!h.containsKey(docType)) {

            // The exception constructor logs through this logger, so a logger must be registered
            // before any lookup can fail.
            throw new TemplateMappingProcessorException(getLogger(), "Unable to find mapping entity");
        }

        return (TemplateMappingEntity) h.get(docType);
    }

    public Document createDefaultDSDocument(String type) {

        // The new document belongs to the default datastore but is built by that datastore's own
        // application.
        return defaultDatastore.getApplication().createDocument(defaultDatastore, type);
    }

    public Document createCustomDSDocument(String type) {

        return customDatastore.getApplication().createDocument(customDatastore, type);
    }

    /**
     * Creates an initial default-datastore document of the same type as the given custom-datastore document.
     * @param customDSDoc The custom-datastore document to be used as a base-document for the new default-datastore document.
     * @return A default-datastore document.
     */
    public Document createDefaultDSDocument(Document customDSDoc) throws TemplateMappingProcessorException {

        // The custom document's type is checked against the default-datastore index, so the two
        // template names must match for this to pass.
        if (!mappingEntitiesByDefaultDS.containsKey(customDSDoc.getType())) {

            throw new TemplateMappingProcessorException(getLogger(), "Invalid document type");
        }

        // Returns a blank document of the same type name; no fields are copied from the custom
        // document here.
        Document defaultDSDoc = createDefaultDSDocument(customDSDoc.getType());

        TemplateMappingEntity config =
                (TemplateMappingEntity) mappingEntitiesByCustomDS.get(customDSDoc.getType());

        return defaultDSDoc;
    }

    /**
     * Used to update a document of a datastore, according to the given property-mappings.
     * @param targetDoc The target-document to be updated.
     * @return True, if at least one property of the target-document has been changed.
     */
    public boolean populateDocument(Document sourceDoc, Document targetDoc, Map mappingProperties) throws TemplateMappingProcessorException {

        boolean hasChanged = false;

        // Iterates the target's fields, so source fields without a matching target field are never
        // considered.
        for (int i = 0; i < targetDoc.size(); i++) {

            String field = targetDoc.getName(i);
            // Target fields without a mapper are left untouched.
            if (!mappingProperties.containsKey(field)) {

                // No mapping for field
                continue;
            }

            PropertyMapper propertyMapper = (PropertyMapper) mappingProperties.get(field);

            // The mapper sees both documents, so it may derive the value from the target's current
            // state.
            Value newValue = new Value(propertyMapper.buildValue(sourceDoc, targetDoc));

            // A null result never overwrites an existing value, so mapping cannot clear a field;
            // equal values are not rewritten and do not count as a change.
            if (newValue != null && !newValue.isNull() && !newValue.equals(targetDoc.getValue(field))) {

                hasChanged = true;
                targetDoc.setValue(field, newValue);
            }
        }

        return hasChanged;
    }

    /**
     * Receives a custom-datastore document, searches for it in the default-datastore and returns it.
     * @param customDSDoc A document in the custom-datastore
     * @param defaultDSColl Collection-document from default-datastore, containing all candidates for identification.
     * @return Returns the document found in defaultDSColl.
     * @throws TemplateMappingProcessorException Thrown, if an error occurs.
     */
    public Document  findDefaultDSDocument(Document customDSDoc, CollectionDocument defaultDSColl) throws TemplateMappingProcessorException {

        // Rejects types not registered as custom-datastore templates before the key mapper is
        // used.
        if (!mappingEntitiesByCustomDS.containsKey(customDSDoc.getType())) {

            throw new TemplateMappingProcessorException(getLogger(), "Error: Document-Type is not registered with template mapping processor: " + customDSDoc.getType());
        }

        TemplateMappingEntity me = (TemplateMappingEntity) mappingEntitiesByCustomDS.get(customDSDoc.getType());
        // Identification is delegated entirely to the entity's key mapper; whether a miss returns
        // null or throws depends on that mapper.
        TemplateKeyMapper keyMapper = me.documentMapping.getTemplateKeyMapper();

        return keyMapper.identifyDefaultDSDocument(customDSDoc, defaultDSColl);
    }

    /**
     * Receives a default-datastore document, searches for it in the custom-datastore and returns it.
     * @param defaultDSDoc A document in the default-datastore
     * @param customDSColl Collection-document from custom-datastore, containing all candidates for identification.
     * @return Returns the document found in customDSColl.
     * @throws TemplateMappingProcessorException Thrown, if an error occurs.
     */
    public Document  findCustomDSDocument(Document defaultDSDoc, CollectionDocument customDSColl) throws TemplateMappingProcessorException {

        // Rejects types not registered as default-datastore templates before the key mapper is
        // used.
        if (!mappingEntitiesByDefaultDS.containsKey(defaultDSDoc.getType())) {

            throw new TemplateMappingProcessorException(getLogger(), "Error: Document-Type is not registered with template mapping processor: " + defaultDSDoc.getType());
        }

        TemplateMappingEntity me = (TemplateMappingEntity) mappingEntitiesByDefaultDS.get(defaultDSDoc.getType());
        TemplateKeyMapper keyMapper = me.documentMapping.getTemplateKeyMapper();

        return keyMapper.identifyCustomDSDocument(defaultDSDoc, customDSColl);
    }

    /**
     * Builds a query for the custom datastore from a default-datastore document, so the entity is
     * looked up by its default-datastore name.
     */
    public Document prepareCustomDSDocumentQuery(Document defaultDSDocument) throws TemplateMappingProcessorException {

        TemplateMappingEntity entity = getMappingEntity(defaultDSDocument.getType(), false);

        return entity.documentMapping.getTemplateKeyMapper().buildCustomDSQueryDocument(defaultDSDocument);
    }

    /**
     * Builds a query for the default datastore from a custom-datastore document, so the entity is
     * looked up by its custom-datastore name.
     */
    public Document prepareDefaultDSDocumentQuery(Document datastoreDocument) throws TemplateMappingProcessorException {

        TemplateMappingEntity entity = getMappingEntity(datastoreDocument.getType(), true);

        return entity.documentMapping.getTemplateKeyMapper().buildDefaultDSQueryDocument(datastoreDocument);
    }


    /**
     * Returns the live list, so changes by the caller affect this processor.
     */
    public List getMappingEntities() {

        return entities;
    }

}
