package com.cyteto.v20.gui.cgi.hypergrid;

/**
 * Represents a hypergrid config data object.
 * 
 *
 */
public interface HypergridConfig {

  /**
   * Gets the template type for the config data object. Usally a 
   * Velocity template.
   */
  String getTemplateType();

  /**
   * Sets the template type for the config object.
   */
  void setTemplateType(String type);
  
  /**
   * Gets the root page of the config data object.
   */
  GridPage getRoot();

  /**
   * Reloads the config 
   */
  void reload()
    throws Exception;
}
