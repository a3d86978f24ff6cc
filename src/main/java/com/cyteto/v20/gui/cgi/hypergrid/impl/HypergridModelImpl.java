/*
 * Tracks which page of a configured grid is shown. Navigation starts at the config's root page,
 * page links move forward and are recorded in a StepHistory, and action or input elements run
 * their action with this model as argument. Input values live in a map keyed by field name.
 */
package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.hypergrid.GridElement;
import com.cyteto.v20.gui.cgi.hypergrid.GridElementType;
import com.cyteto.v20.gui.cgi.hypergrid.GridPage;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridConfig;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridModel;
import com.cyteto.v20.util.StepHistory;

import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of the HypergridModel interface.
 *
 *
 */
public class HypergridModelImpl implements HypergridModel {

  private HypergridConfig config;
  private GridPage currentPage;
  private Application application;
  private StepHistory history;
  private Map fieldValues = new HashMap();
  
  public HypergridModelImpl(Application application, 
    HypergridConfig config) {

    this.application = application;
    this.config = config;
    
    // config must be assigned first because getRoot reads it.
    currentPage = getRoot();
    history = new StepHistory(currentPage);
  }

  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.HypergridModel#sync()
   */
  public void sync() {
  }

  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.HypergridModel#getRoot()
   */
  public GridPage getRoot() {
    return config.getRoot();
  }

  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.HypergridModel#click(int, int)
   */
  public void click(int x, int y) {

    // x and y must name the origin cell of an element. GridPageImpl returns null for empty or
    // covered cells, and getType would then throw NullPointerException.
    GridElement el = currentPage.getElement(x, y);
    
    if (el.getType() == GridElementType.PAGELINK) {

      // The new page is both shown and pushed onto the history, so back and forward can reach it.
      currentPage = el.getLinkedPage();
      history.go(currentPage);
      
    } else if ((el.getType() == GridElementType.ACTION) 
        || (el.getType() == GridElementType.INPUT)) {

      try {
        application.performAction(el.getAction(), this);
        
      } catch (Exception ex) {
        
        // Action failures are logged and shown rather than rethrown, so the click completes. IMAGE
        // and LABEL elements match neither branch and do nothing.
        application.log(ex);
        application.show(ex);        
      }
    }
  }

  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.HypergridModel#getCurrent()
   */
  public GridPage getCurrent() {
    return currentPage;
  }

  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.HypergridModel#getHistory()
   */
  public StepHistory getHistory() {
    return history;
  }

  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.HypergridModel#setCurrentPage(com.cyteto.v20.gui.cgi.hypergrid.GridPage)
   */
  public void setCurrentPage(GridPage page) {
    this.currentPage = page;
  }

  public void reload()
    throws Exception {
    
    config.reload();
    // The config is reloaded first so getRoot returns the fresh root; the new history discards
    // earlier back and forward steps.
    currentPage = getRoot();
    history = new StepHistory(currentPage);
  }  
  
  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.HypergridModel#setValue(java.lang.String, java.lang.String)
   */
  public void setValue(String field, String value) {
    fieldValues.put(field, value);
  }
  
  /**
   * @see com.cyteto.v20.gui.cgi.hypergrid.HypergridModel#getValue(java.lang.String)
   */
  public String getValue(String field) {
    
    String value = (String) fieldValues.get(field);
    
    // Unset fields read as an empty string, never null.
    if (value == null) return "";
    
    return value;
  }
}
