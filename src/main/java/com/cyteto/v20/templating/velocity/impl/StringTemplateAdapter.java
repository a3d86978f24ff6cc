/*
 * Carries a template name together with its source text. isStringBased always returns true, which
 * under the VelocityTemplateAdapter contract means getSource supplies the template instead of a
 * lookup by name.
 */
package com.cyteto.v20.templating.velocity.impl;

import com.cyteto.v20.templating.velocity.VelocityTemplateAdapter;

/**
 * Velocity template adapter for string templates.
 * 
 */
public class StringTemplateAdapter implements VelocityTemplateAdapter {
  
  
  private String name;
  private String source;
  
  
  public StringTemplateAdapter( String name, String source ) {
    this.name = name;
    this.source = source;
  }
  
  
  public String getTemplateName() {
    return name;
  }
  
  
  public String getSource() {
    return source;
  }


  public boolean isStringBased() {
    return true;
  }
  
  
}
