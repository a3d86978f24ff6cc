package com.cyteto.v20.document.mapping.action;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.importProcessor.RuntimeEnvironment;
import com.cyteto.v20.document.mapping.TemplateMappingEntity;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessorException;

import java.util.Map;

/**
 * Builds a new DefaultDSDocument from the custom document, using the "addDefault" action of the
 * mapping entity for the custom document's type.
 */
public class Action_AddDefaultDSDocument extends BaseMappingActionExecuter
{
    private Document customDSDoc;
    
    public Action_AddDefaultDSDocument( RuntimeEnvironment runtimeEnvironment )
    {
        super( runtimeEnvironment );
        // The processor is taken from the runtime environment by the superclass constructor.
        this.customDSDoc = runtimeEnvironment.getCustomDocument();
    }

    /**
     * 
     * @param   customDSDoc 
     *          The source document.
     * @param   proc
     *          The TemplateMappingProcessor used to build the document.
     */
    public Action_AddDefaultDSDocument( Document customDSDoc, TemplateMappingProcessor proc )
    {
        this.customDSDoc = customDSDoc;
        // This constructor skips the superclass setup, so the runtime environment stays null here.
        this.proc = proc;
    }


    public Document execute() throws TemplateMappingProcessorException
    {
        // Ermittle die TemplateMappingEntity für den Dokumenttyp
        TemplateMappingEntity config = proc.getMappingEntity( customDSDoc.getType(), true );
        
        // Create an empty DefaultDSDocument for the document template
        Document defaultDSDoc = proc.createDefaultDSDocument( config.getDefaultDSTemplateName() );
        
        // Override default properties by values from TemplateMapping configuration
        Map properties = config.getMappingAction( "addDefault" ).getProperties();
        
        // The return value of populateDocument is ignored; the new document is returned whether or
        // not anything was copied.
        proc.populateDocument( customDSDoc, defaultDSDoc, properties );        
        return defaultDSDoc;        
    }

}
