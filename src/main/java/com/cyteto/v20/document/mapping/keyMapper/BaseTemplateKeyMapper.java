package com.cyteto.v20.document.mapping.keyMapper;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;

/**
 * Default key mapper in which every operation fails; subclasses override the operations they
 * support.
 */
public abstract class BaseTemplateKeyMapper implements TemplateKeyMapper
{
    protected Datastore                defaultDatastore;
    protected MappingEnabledDatastore  customDatastore;
    
    protected final static String  EXCEPTION_NOT_FOUND = "Document could not be identified uniquely.";
    protected final static String  EXCEPTION_NOT_IMPLEMENTED = "Task is not implemented for this keymapper: ";
    protected final static String  EXCEPTION_MISSING_PROPERTY_DEFAULT = "Unable to build default datastore query document: Missing document key property: ";
    protected final static String  EXCEPTION_MISSING_PROPERTY_CUSTOM = "Unable to build custom datastore query document: Missing document key property: ";


    public BaseTemplateKeyMapper( Datastore defaultDatastore, MappingEnabledDatastore customDatastore )
    {
        this.defaultDatastore = defaultDatastore;
        this.customDatastore = customDatastore;
    }
    
    protected void error( String message ) throws TemplateKeyMappingException
    {
        // Append the name of the key mapper class
        message = message + "\n" + this.getClass().getName();
        // The processor's logger is reached through the custom datastore, so it must be set before
        // any error is raised.
        throw new TemplateKeyMappingException( customDatastore.getTemplateMappingProcessor().getLogger(), message );
    }

    protected void notImplemented() throws TemplateKeyMappingException
    {
        // Always throws, so the return statements after the calls below are never reached.
        error( "Missing implementation in keymapper: " + this.getClass().getName() );
    }

    /**
     * Build a Document to query the DefaultDatastore. Attributes specific to the keymapper implementation must be implemented in the subclass. 
     */
    public Document buildDefaultDSQueryDocument( Document ansprechpartner ) throws TemplateKeyMappingException
    {
        // Throws unless a subclass overrides this method.
        notImplemented();
        
        return null;
    }

    /**
     * Build a Document to query the CustomDatastore. Attributes specific to the keymapper implementation must be implemented in the subclass. 
     */
    public Document buildCustomDSQueryDocument( Document defaultDSDoc ) throws TemplateKeyMappingException
    {
        notImplemented();
        
        return null;
    }

    /**
     * Identify a single document in the DefaultDatastore identified by the given criteria. Not implemented by this class. 
     */
    public Document identifyDefaultDSDocument( Document ansprechpartner, CollectionDocument defaultDSColl ) throws TemplateKeyMappingException
    {
        notImplemented();
        
        return null;
    }

    /**
     * Identify a single document in the CustomDatastore identified by the given criteria. Not implemented by this class. 
     */
    public Document identifyCustomDSDocument( Document defaultDSDoc, CollectionDocument customDSColl ) throws TemplateKeyMappingException
    {
        notImplemented();
        
        return null;
    }
}
