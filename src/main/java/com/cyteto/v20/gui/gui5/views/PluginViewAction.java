/*
 * Timeline action for a plugin app, registered under the ref ("app", name), that supplies a fixed
 * icon, caption and area and builds a PluginView on demand. createView returns null when a
 * required module is absent, and Refs.createView turns that null into UnknownRefException. The
 * protected createView and getCaption overloads take the ref, so subclasses can vary the view or
 * caption per ref.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.locale.LocalizeableObject;

public class PluginViewAction implements TimelineViewAction {
  
  private Gui5Ref ref;
  private String icon;
  private LocalizeableObject caption;
  private Area area;
  private String moduleName;
  
  public PluginViewAction(
          String name, 
          String icon,
          LocalizeableObject caption,
          Area area,
          String moduleName ) {
    this.ref = new Gui5Ref( "app", name );
    this.icon = icon;
    this.caption = caption;
    this.area = area;
    this.moduleName = moduleName;
  }

  @Override
  public Gui5Ref getName() {
    return ref;
  }

  @Override
  public String getIcon( ActionString actionString ) {
    return icon;
  }

  @Override
  public LocalizeableObject getCaption( Application application, ActionString actionString ) {
    // Passes the action's ref, so an overriding getCaption sees which instance is being asked
    // about.
    return getCaption( actionString.getRef(), application );
  }
  
  @Override
  public Area getArea( Areas areas, ActionString actionString ) {
    return area;
  }
  
  @Override
  public Gui5EnabledView createView( Gui5Application application, Gui5Ref ref ) {
    // A null moduleName means no module is required.
    if( moduleName != null ) {
        if( !application.hasModule( moduleName ) ) return null;
    }
    return createView(
            ref, 
            icon,
            getCaption( ref, application ),
            application
    );
  }

  protected Gui5EnabledView createView(
          Gui5Ref ref, 
          String icon, 
          LocalizeableObject caption, 
          Gui5Application application ) {
    return new PluginView(
            application,
            ref,
            icon,
            caption.toString( application )
    );
  }

  protected LocalizeableObject getCaption( Gui5Ref ref, Application application ) {
    return caption;
  }
  
}
