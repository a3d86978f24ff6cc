package com.cyteto.v20.templating;

import org.apache.velocity.context.Context;

/**
 * Context for template typesetting and parsing.
 * 
 */
public interface TemplateContext extends Context {
    
}
