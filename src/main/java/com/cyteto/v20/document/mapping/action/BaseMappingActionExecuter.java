package com.cyteto.v20.document.mapping.action;

import com.cyteto.v20.document.importProcessor.RuntimeEnvironment;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;

/**
 * Holds the runtime environment and processor shared by the mapping actions.
 */
public abstract class BaseMappingActionExecuter implements MappingActionExecuter
{
    protected RuntimeEnvironment runtimeEnvironment;
    
    /**
     * System-level classes should get the processor
     * from the Runtime Environment.
     */
    protected TemplateMappingProcessor proc;
    
    public BaseMappingActionExecuter( RuntimeEnvironment runtimeEnvironment )
    {
        this.runtimeEnvironment = runtimeEnvironment;
        // Fails with an exception if the runtime environment is null.
        this.proc = runtimeEnvironment.getTemplateMappingProcessor();
    }
    
    /**
     * For subclasses that are given their processor directly
     * instead of a Runtime Environment.
     */
    public BaseMappingActionExecuter()
    {
    }
}
