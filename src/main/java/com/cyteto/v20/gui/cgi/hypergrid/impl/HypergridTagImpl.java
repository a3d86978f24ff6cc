/*
 * Renders a hypergrid by running the Velocity template named by the config's template type against
 * a fixed set of properties. It creates its own controller over the same model and config. The
 * properties map is filled once at construction, and its model and config entries are refreshed
 * before each rendering.
 */
package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.RedisplayableTag;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractTag;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridConfig;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridController;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridModel;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridTag;
import com.cyteto.v20.gui.velocity.entity.DirectRenderingIsolatedGuiEntity;
import com.cyteto.v20.util.HtmlUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;

/**
 * Basis implementation of the HypergridTag interface.
 *
 *
 */
public class HypergridTagImpl extends AbstractTag implements HypergridTag, RedisplayableTag {

  /**
   * Shared by all instances and exposed to templates as "htmlUtils".
   */
  private static HtmlUtils htmlUtils = new HtmlUtils();
  
  private HypergridConfig config;
  private HypergridController controller;
  private HypergridModel model;

  private Map<String, Object> velocityProps = new HashMap<String, Object>();
  
  public HypergridTagImpl(ServletApplication application, 
    HypergridModel model, HypergridConfig config, View parent) {
    
    super(application, parent);

    this.model = model;
    this.config = config;

    // Built before the map is filled because the "controller" entry refers to it.
    controller = new HypergridControllerImpl(application, model, config, this);
    
    velocityProps.put("visualConfig", application.getComponentOfType(VisualConfig.class));
    velocityProps.put("translator", application);    
    velocityProps.put("htmlUtils", htmlUtils);
    
    velocityProps.put("model", model);
    velocityProps.put("config", config);
    velocityProps.put("controller", controller);
    
    velocityProps.put("acl", application.getAcl());
  }
  
  public Controller getController() {
    return controller;
  }

  /**
   * @see com.cyteto.v20.gui.cgi.RedisplayableTag#redisplay()
   */
  public void redisplay() {
    // Redisplay only asks the model to sync with its data.
    model.sync();
  }
  
  public void show(GuiRuntime runtime, VelocityContext context, String encodedLocation, boolean embedded)
    throws GuiRuntimeException {
    
    super.show(runtime, context, encodedLocation, embedded);
    
    try {

      velocityProps.put("model", model);
      velocityProps.put("config", config);
      
      ServletApplication application = (ServletApplication) this.application;
      
      // A new entity is created on each show, so a changed template type in the config takes
      // effect on the next render.
      DirectRenderingIsolatedGuiEntity pane = new 
        DirectRenderingIsolatedGuiEntity(
          application,
          config.getTemplateType(),
          ServletApplication.LATE_PERFORMER);

      pane.putAll(velocityProps);
      pane.renderDirect(runtime, context, embedded);
      
    } catch (Exception ex) {
      // Any rendering failure, including an application that is not a ServletApplication, is
      // logged and shown instead of being thrown as GuiRuntimeException.
      application.log(ex);
      application.show(ex);
    }
  }

  public Pane getPane() {
    // The tag itself serves as its pane.
    return this;
  }  
}
