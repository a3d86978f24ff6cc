/*
 * Describes a template by name only: isStringBased always returns false and getSource returns
 * null, so the template text must be loaded by name from elsewhere.
 */
package com.cyteto.v20.templating.velocity.impl;

import com.cyteto.v20.templating.velocity.VelocityTemplateAdapter;

/**
 * Velocity template adapter for file-based templates.
 * 
 */
public class FileTemplateAdapter implements VelocityTemplateAdapter {
  
  
  private String templateName;
  
  
  public FileTemplateAdapter( String templateName ) {
    this.templateName = templateName;
  }


  public String getTemplateName() {
    return templateName;
  }


  public boolean isStringBased() {
    return false;
  }


  public String getSource() {
    return null;
  }
  
  
}
