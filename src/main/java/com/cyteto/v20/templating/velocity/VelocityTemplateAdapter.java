package com.cyteto.v20.templating.velocity;

/**
 * Adapter for template resources.
 * 
 */
public interface VelocityTemplateAdapter {
  
  
  /**
   * Template name.
   * 
   * @return
   */
  public String getTemplateName();
  
  
  /**
   * Return true, when template source is provided as string using getSource(). Otherwise, return false.
   * 
   * @return
   */
  public boolean isStringBased();
  
  
  /**
   * Template source code, when isStringBased() returns true.
   * 
   * @return
   */
  public String getSource();
  
  
}
