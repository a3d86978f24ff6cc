/*
 * Base for blocks that are driven by a TemplateContext. It only stores the context given to its
 * constructor, and subclasses implement evaluate.
 */
package com.cyteto.v20.format.block;

import com.cyteto.v20.format.Block;

/**
 * A template block.
 * 
 */
public abstract class TemplateBlock implements Block {

 
    private TemplateContext templateContext;


    public TemplateBlock ( TemplateContext templateContext ) {
        this.templateContext = templateContext;
    }
    
    
 }
