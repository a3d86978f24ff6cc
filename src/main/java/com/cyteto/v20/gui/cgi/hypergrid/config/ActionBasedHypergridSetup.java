/*
 * Config whose contents come from running a named application action that receives this object.
 * The constructor runs it once, and reload repeats it.
 */
package com.cyteto.v20.gui.cgi.hypergrid.config;

import com.cyteto.v20.application.Application;

/**
 * Uses an action to set up a hypergrid instance.
 *
 */
public class ActionBasedHypergridSetup extends SimpleHypergridConfig {

  private Application application;
  private String action;

  public ActionBasedHypergridSetup(Application application, String action) 
      throws Exception {

    this.application = application;
    this.action = action;

    reload();
  }

  public void reload() 
      throws Exception {

    application.performAction(action, this);
  }
}
