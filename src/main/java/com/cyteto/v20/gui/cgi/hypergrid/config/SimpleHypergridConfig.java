/*
 * Mutable holder for a template type and a root page. Both stay null until set, and reload does
 * nothing here, so subclasses can refill the fields.
 */
package com.cyteto.v20.gui.cgi.hypergrid.config;

import com.cyteto.v20.gui.cgi.hypergrid.GridPage;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridConfig;

/**
 * A simple template-based hypergrid config object impl.
 *
 * 
 */
public class SimpleHypergridConfig implements HypergridConfig {
  
  private String template;
  private GridPage root;
  
  public String getTemplateType() {
    return template;
  }
  
  public void setTemplateType(String template) {
    this.template = template;
  }
  
  public GridPage getRoot() {
    return root;
  }
  
  public void setRoot(GridPage root) {
    this.root = root;
  }
  
  /**
   * No-op; subclasses such as ActionBasedHypergridSetup override it.
   */
  public void reload()
    throws Exception {
  }
}
