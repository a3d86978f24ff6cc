package com.cyteto.v20.gui.cgi.hypergrid;

import com.cyteto.v20.util.StepHistory;

/**
 * A model for the hypergrid module.
 *
 *
 */
public interface HypergridModel {

  /**
   * Synchronize model with underlying data model.
   *
   */
  void sync();

  /**
   * Gets the hypergrid root page.
   */
  GridPage getRoot();
  
  /**
   * Gets the current page.
   */
  GridPage getCurrent();
  
  /**
   * Called when a position is clicked.
   */
  void click(int x, int y);

  /**
   * Gets the history.
   */
  StepHistory getHistory();
  
  /**
   * Sets the current page.
   */
  void setCurrentPage(GridPage page);  
  
  /**
   * Reloads the root page from configuration.
   */
  void reload()
    throws Exception;
  
  /**
   * Called for input fields.
   */
  void setValue(String field, String value);
  
  /**
   * Gets value for input fields.
   */
  String getValue(String field);    
}
