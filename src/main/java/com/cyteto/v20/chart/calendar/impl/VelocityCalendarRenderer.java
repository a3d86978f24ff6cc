/*
 * Renders a calendar model to HTML through a Velocity template. The constructor only stores its
 * collaborators. show registers the calendar controller with the application, then loads the
 * template that the config names for the runtime's gui level. It fills a context with the model,
 * config, controller, helper objects and flags, and merges the result into the runtime's output.
 * Any failure along that path is logged and rethrown as GuiRuntimeException.
 */
package com.cyteto.v20.chart.calendar.impl;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.chart.calendar.CalendarConfig;
import com.cyteto.v20.chart.calendar.CalendarController;
import com.cyteto.v20.chart.calendar.CalendarModel;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.base.AbstractTag;
import com.cyteto.v20.gui.velocity.engine.RenderingUtils;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.gui.velocity.entity.IsolatedPane;
import com.cyteto.v20.util.HtmlUtils;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

public class VelocityCalendarRenderer
   extends AbstractTag
   implements IsolatedPane {
   
   
   public static final String TEMPLATE_NAME = "teamcalendar";

   
   private TemplateManager templateManager;
   private ServletApplication application;
   private CalendarController controller;
   private CalendarModel model;
   private CalendarConfig config;

   
   public VelocityCalendarRenderer(
            TemplateManager templateManager,
            ServletApplication application,
            CalendarModel model,
            CalendarConfig config,
            CalendarController controller,
            View view ) {
      
      super( application, view );
      this.templateManager = templateManager;
      this.application = application;
      this.model = model;
      this.config = config;
      this.controller = controller;
   }

   
   /**
    * Returns the same calendar controller that show registers as an interactive tag.
    */
   public Controller getController() {
      return controller;
   }
   
   
   /**
    * The runtime is not stored; show receives it as a parameter on every call.
    */
   public void setGuiRuntime( GuiRuntime guiRuntime ) {
   }
   
   
   /**
    * Show this view in the given GuiRuntime.
    */
   public void show( 
            GuiRuntime guiRuntime,
            VelocityContext parentContext, 
            String extra, 
            boolean supportGui4 ) 
         throws GuiRuntimeException {  
      
      // This runs before the try block, so the controller stays registered even when loading or
      // merging the template fails.
      application.addInteractiveTag( controller );
      
      try {
         // The lookup uses the configured template name together with the runtime's gui level.
         Template template = templateManager.getTemplate( 
            config.getVelocityTemplate(),
            guiRuntime.getGuiLevel() );
         
         // A new context is built on each call, so the template sees only the keys put here.
         Context context = new VelocityContext();
         context.put( "model", model );
         // The application object is exposed under two keys, "translator" and "application".
         context.put( "translator", application );
         context.put( "application", application );
         context.put( "util", new RenderingUtils( application ) );
         context.put( "html", new HtmlUtils() );
         context.put( "controller", controller );
         context.put( "config", config );
         context.put( "visualConfig", application.getVisualConfig() );
         // Boxed because the Velocity context stores objects only.
         context.put( "jsEnabled", new Boolean( application.isJavascriptEnabled() ) );
         
         template.merge( context, guiRuntime.getOut() );
      }
      catch ( Exception ex ) {
         // Checked and runtime exceptions alike are logged first and then wrapped, so callers only
         // ever see GuiRuntimeException.
         application.log( ex );
         throw new GuiRuntimeException( ex );
      }
   }

}
