/*
 * Translates hypergrid requests into model changes. actClick forwards a parsed grid position, the
 * navigation actions move the model's history and then copy its current step into the model,
 * setField stores input values, and actReload rebuilds the model from configuration. The setters
 * can replace the model and config given at construction.
 */
package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractController;
import com.cyteto.v20.gui.cgi.hypergrid.GridPage;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridConfig;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridController;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridModel;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridTag;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;

/**
 * An impl of the AbstractController class.
 *
 *
 */
public class HypergridControllerImpl extends AbstractController 
  implements HypergridController, ExtendedActionListener {

  private HypergridConfig config;
  private HypergridModel model;
  private ActionListenerHelper actionListenerHelper;
  
  public HypergridControllerImpl(ServletApplication application,
    HypergridModel model, HypergridConfig config, HypergridTag tag) {

    super(application, ServletApplication.LATE_PERFORMER);

    this.model = model;
    this.config = config;
    this.actionListenerHelper = new ActionListenerHelper(this);
  }
  
  /**
   * Expects the position as suffix in the form "x_y".
   */
  public void actClick(Request request, String action, String value) {
  
    // The action suffix must contain an underscore: "3_12" yields x 3 and y 12. A missing
    // underscore makes substring throw, and non-numeric parts throw NumberFormatException.
    int x = Integer.parseInt(action.substring(0, action.indexOf('_')));
    int y = Integer.parseInt(action.substring(action.indexOf('_') + 1));
    
    model.click(x, y);
  }
  
  public void actBack(Request request, String action, String value) {

    model.getHistory().goBack();
    // History and current page are separate state, so after moving the history its current step
    // must be copied into the model. The cast requires that step to be a GridPage.
    model.setCurrentPage((GridPage) model.getHistory().getCurrent());
  }
  
  public void actHome(Request request, String action, String value) {

    model.getHistory().goHome();
    model.setCurrentPage((GridPage) model.getHistory().getCurrent());
  }
  
  public void actForward(Request request, String action, String value) {

    model.getHistory().goFoward();
    model.setCurrentPage((GridPage) model.getHistory().getCurrent());
  }  

  public void actReload(Request request, String action, String value)

      throws Exception {

    model.reload();
  }

  public HypergridConfig getConfig() {
    return config;
  }

  public HypergridModel getModel() {
    return model;
  }

  public boolean isHandle(String methodName) {
    // Accepts every method name for handling and declares no pre- or post-handling.
    return true;
  }

  public boolean isPostHandle(String methodName) {
    return false;
  }

  public boolean isPreHandle(String methodName) {
    return false;
  }

  public void preHandle() {
  }

  public void actConfirm(Request request, String action, String value) {
  }
  
  public void setField(Request request, String action, String value) {
    // The action string becomes the field key, so model.getValue with the same name reads the
    // value back.
    model.setValue(action, value);
  }  
  
  public void setConfig(HypergridConfig config) {
    this.config = config;
  }

  public void setModel(HypergridModel model) {
    this.model = model;
  }  
  
  /**
   * Called when an action occurs. 
   */
  public void actionPerformed(ActionEvent event) throws Exception {    
    // Delegates to the helper that was created with this controller as its target.
    actionListenerHelper.handle(event);    
  }

  /**
   * Creates a field name for the given input field object.
   */
  public String createInputField(GridInput field) {
    // Prefixes the input's name with "Field_" before handing it to createField.
    return createField("Field_" + field.getName());
  }
}
