package com.cyteto.v20.document.mapping.action;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessorException;

/**
 * One mapping action that turns source data into a Document.
 */
public interface MappingActionExecuter
{
    /**
     * Execute the mapping action and return the final version of the Document
     * @throws TemplateMappingProcessorException
     */
    public Document execute() throws TemplateMappingProcessorException;
}
