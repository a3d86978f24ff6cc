/*
 * Updates an already identified document with values from the custom document, using the
 * properties of the type's "updateDefault" mapping action, and hands back that document only when
 * the update changed it. The environment constructor takes both documents and the processor from
 * the runtime environment, while the other constructor receives them directly.
 */
package com.cyteto.v20.document.mapping.action;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.importProcessor.RuntimeEnvironment;
import com.cyteto.v20.document.mapping.TemplateMappingEntity;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessorException;

import java.util.Map;

public class Action_UpdateDefaultDSDocument extends BaseMappingActionExecuter
{
    private Document customDSDoc, identifiedDSDocument;
    /**
     * execute reads this field, not the inherited field of the same name, so each constructor must
     * assign it.
     */
    private TemplateMappingProcessor proc;
    
    public Action_UpdateDefaultDSDocument( RuntimeEnvironment runtimeEnvironment )
    {
        super( runtimeEnvironment );
        this.customDSDoc = runtimeEnvironment.getCustomDocument();
        this.identifiedDSDocument = runtimeEnvironment.getIdentifiedDocument();
        this.proc = runtimeEnvironment.getTemplateMappingProcessor();
    }

    
    public Action_UpdateDefaultDSDocument( Document customDSDoc, Document identifiedDSDocument, TemplateMappingProcessor mappingProcessor )
    {
        this.customDSDoc = customDSDoc;
        this.identifiedDSDocument = identifiedDSDocument;
        this.proc = mappingProcessor;
    }
    

    /**
     * Only return the target DefaultDSDocument, if data from the custom datastore
     * has actually changed the document.
     */
    public Document execute() throws TemplateMappingProcessorException
    {
        // Ermittle die TemplateMappingEntity für den Dokumenttyp
        TemplateMappingEntity config = proc.getMappingEntity( customDSDoc.getType(), true );

        // Override default properties by values from TemplateMapping configuration
        Map updateProperties = config.getMappingAction( "updateDefault" ).getProperties();

        // The boolean tells whether the mapped values changed identifiedDSDocument.
        boolean hasChanged = proc.populateDocument( customDSDoc, identifiedDSDocument, updateProperties );
        // A null result means nothing changed, so callers must check for null before using the
        // document.
        return hasChanged ? identifiedDSDocument : null;
    }

}
