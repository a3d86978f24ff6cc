/*
 * Builds a template mapping processor from an XML file, parsed with Commons Digester while the
 * object is constructed. Each MappingEntity element becomes an entity through
 * MappingEntityFactory, takes its attributes as properties and gets its document mapping from the
 * keyMapperClass attribute. Nested MappingAction and Property elements are built by their
 * factories and attached to their parents through addMappingAction and addProperty. Finished
 * entities come back to this processor through addMappingEntity, which indexes them by both
 * template names.
 */
package com.cyteto.v20.document.mapping.processor;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.document.mapping.TemplateMappingEntity;
import com.cyteto.v20.document.mapping.digester.MappingActionFactory;
import com.cyteto.v20.document.mapping.digester.MappingEntityFactory;
import com.cyteto.v20.document.mapping.digester.PropertyMappingFactory;

import java.io.File;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.log4j.Logger;

/**
 * Configurable, based on XML-definitions.
 */
public class XMLConfiguredTemplateMappingProcessor extends BaseTemplateMappingProcessor implements TemplateMappingProcessorConfigurable {

    Digester digester;

    public XMLConfiguredTemplateMappingProcessor(String path, Datastore mainDatastore, MappingEnabledDatastore otherDatastore) {

        super(mainDatastore, otherDatastore);

        // Parsing runs inside the constructor, so an instance that is returned already has every
        // entity of the file registered.
        configure(path);
    }

    public void configure(String path) {

        digester = new Digester();
        digester.setValidating   (false);
        digester.setLogger       (new Log4JLogger(Logger.getLogger("projectile.config-processor")));
        // This processor sits at the bottom of the digester stack, so the final addSetNext rule
        // calls addMappingEntity on it.
        digester.push            (this);

        digester.addFactoryCreate("TemplateMappingProcessor/MappingEntity", new MappingEntityFactory(this));
        digester.addSetProperties("TemplateMappingProcessor/MappingEntity");

        digester.addCallMethod("TemplateMappingProcessor/MappingEntity/DocumentMapping", "setDocumentMapping", 1);
        digester.addCallParam ("TemplateMappingProcessor/MappingEntity/DocumentMapping", 0, "keyMapperClass");

        digester.addFactoryCreate("TemplateMappingProcessor/MappingEntity/MappingActions/MappingAction", new MappingActionFactory());

        digester.addFactoryCreate("TemplateMappingProcessor/MappingEntity/MappingActions/MappingAction/Property", new PropertyMappingFactory());
        // The type and value attributes of each Param element become the two arguments of
        // addParameter on the property mapper at the top of the stack.
        digester.addCallMethod("TemplateMappingProcessor/MappingEntity/MappingActions/MappingAction/Property/Param", "addParameter",  2);
        digester.addCallParam ("TemplateMappingProcessor/MappingEntity/MappingActions/MappingAction/Property/Param",  0, "type");
        digester.addCallParam ("TemplateMappingProcessor/MappingEntity/MappingActions/MappingAction/Property/Param",  1, "value");

        digester.addSetNext   ("TemplateMappingProcessor/MappingEntity/MappingActions/MappingAction/Property", "addProperty", "com.cyteto.v20.document.mapping.propertyMapper.PropertyMapper");

        digester.addSetNext   ("TemplateMappingProcessor/MappingEntity/MappingActions/MappingAction", "addMappingAction");

        digester.addSetNext   ("TemplateMappingProcessor/MappingEntity", "addMappingEntity");

        try {

            String full = Fullname.fullname(path);
            digester.parse(new File(full));

        } catch (Exception e) {

            // The failure is logged through the default datastore's application and then rethrown
            // unchecked, so construction fails.
            defaultDatastore.getApplication().log(e, "Error while parsing config-file: " + path);

            throw new RuntimeException(e);
        }
    }

    /**
     * Adds a mapping-entity to the processor.
     * @param e The mapping-entity to add.
     */
    public void addMappingEntity(TemplateMappingEntity e) {

        // An entity whose template name matches an earlier one replaces it in that index, while
        // the entities list keeps both.
        mappingEntitiesByDefaultDS.put(e.getDefaultDSTemplateName(), e);
        mappingEntitiesByCustomDS. put(e.getCustomDSTemplateName(),  e);
        entities.add(e);
    }
}
