/*
 * Signals key mapping failures, and as a subclass of TemplateMappingProcessorException it is
 * caught by handlers for that type. Each constructor passes a Logger, together with a plain
 * message, a localized message, a cause, or a cause with a localized message, unchanged to the
 * superclass.
 */
package com.cyteto.v20.document.mapping.keyMapper;

import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessorException;
import com.cyteto.v20.locale.LocalizedString;

import org.apache.log4j.Logger;

public class TemplateKeyMappingException extends TemplateMappingProcessorException
{
    public TemplateKeyMappingException( Logger logger, String msg )
    {
        super( logger, msg );
    }
    
    
    public TemplateKeyMappingException( Logger logger, LocalizedString localizedMessage )
    {
        super( logger, localizedMessage );
    }
    
    
    public TemplateKeyMappingException( Logger logger, Throwable e )
    {
        super( logger, e );
    }
    
    
    public TemplateKeyMappingException( Logger logger, Throwable rootCause, LocalizedString localizedMessage)
    {
        super( logger, rootCause, localizedMessage );
    }
}
