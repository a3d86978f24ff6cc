package com.cyteto.v20.document.mapping.processor;

import com.cyteto.v20.document.mapping.TemplateMappingEntity;

/**
 * Used to indicate that a {@link TemplateMappingProcessor} can be configured with a certain {@link com.cyteto.v20.document.mapping.TemplateMappingEntity}
 */
public interface TemplateMappingProcessorConfigurable {

    /**
     * Used to add a template-mapping entity.
     * @param entity The mapping-entity to add.
     */
    public void addMappingEntity(TemplateMappingEntity entity);
    
}
