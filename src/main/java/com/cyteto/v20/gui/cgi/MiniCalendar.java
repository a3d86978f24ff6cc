/*
 * Provides a menu entry that embeds a month-browsing calendar with a today button. setApplication
 * sets the caption, image, action and a gui3 submenu. Only for a ServletApplication does it also
 * build the pane of button, space and calendar and register the object as an interactive tag, so
 * show, render and addActionListener depend on that set-up. show and render add the tag again
 * through addInteractiveTag. handle resets the calendar to the current time when the request
 * carries this tag's Now button, and the entry is visible and enabled only while gui4 is off.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.bsm.webgui.guiEntity.GuiEntity;
import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.DynamicMenu;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.MenuEntryRenderer;
import com.cyteto.v20.gui.SimpleMenuEntry;
import com.cyteto.v20.gui.cgi.html.ImageButton;
import com.cyteto.v20.gui.cgi.html.Pane;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.gui.cgi.impl.CalendarClock;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Simple mini calendar.
 */
public class MiniCalendar extends DynamicMenu
  implements GuiEntity, InteractiveTag, MenuEntryRenderer {

  
  /**
   * pane, calendar and nowButton stay null unless the application is a ServletApplication.
   */
  private Pane pane;
  private DateTime calendarDate;
  private CalendarClock calendar;
  private ImageButton nowButton;
  
  /**
   * setApplication reads id to build the button name Id_<id>.Now, and handle compares names
   * against getId. The two agree only if setId runs before setApplication.
   */
  public String id;
  public String entryId;
  
  
  public MiniCalendar() {
    
    // Most set-up waits for setApplication, because it needs the application.
    super( null, "MiniCalendar" );
    
  }
  
  
  @Override
  public void setApplication( Application application ) {
    
    super.setApplication( application );
    
    entryId = "MiniCalendar";
    setCaption( new LocalizedString( "System", "Mini Calendar" ) );
    setImage( "calendar_i1_16.gif" );
    
    setAction( application.getActionManager().getActionOldStyle(
      "menu.MiniCalendar" ) );
    
    // The submenu renders through this object and is hidden while gui4 is on.
    add( new SubEntry( application, this ) );
    
    // Non-servlet applications stop here, without a pane or calendar.
    if( !(application instanceof ServletApplication) ) return;
    
    pane = new PaneImpl();
    ((ServletApplication) application).registerInteractiveTag( this,
      ServletApplication.LATE_PERFORMER );
    // The calendar starts on the application's current local time.
    calendarDate = application.getLocalTime().now();

    calendar = new CalendarClock( (ServletApplication) application,
      calendarDate, CalendarClock.CALENDAR );
    calendar.setLookAndFeel( CalendarClock.LF_MONTH_BROWSER );
    nowButton = new ImageButton( ID_PREFIX + id + ".Now",
      "images/calendar_today_b1_lightgray_16.gif" );
    pane.add( nowButton );
    pane.add( Text.SPACE );
    pane.add( calendar );
    
  }
  
  
  public String getEntryId() {
    
    return entryId;
    
  }
  
  
  protected CalendarClock getCalendar() {
    
    return calendar;
    
  }
  

  /**
   * Casts application to ServletApplication and shows the prebuilt pane, so it needs the servlet
   * set-up.
   */
  public void show( GuiRuntime guiRuntime, VelocityContext parentContext,
    String extra, boolean supportGui4 ) throws GuiRuntimeException {

    ((ServletApplication) application).addInteractiveTag( this );
    pane.show( guiRuntime, parentContext, null, supportGui4 );
    
  }


  /**
   * Parameter names are read as Id_<id>.<action>. Names whose first dot comes before index 3,
   * including names without a dot, are skipped. Example: with id cal1, Id_cal1.Now.x gives id cal1
   * and rest Now.x, which starts with Now and resets the date.
   */
  public void handle( Request request ) {

    Iterator i = request.getParameterNames().iterator();

    while( i.hasNext() ) {

      String name = (String) i.next();

      if( name.indexOf( "." ) < "Id_".length() ) continue;

      String currentId = name.substring( "Id_".length(), name.indexOf( "." ) );
      
      if( !currentId.equals( getId() ) ) continue;
      
      name = name.substring( name.indexOf( "." ) + 1 );

      if( name.startsWith( "Now" ) ) {

        calendar.setValue( application.getLocalTime().now() );
        // Only the first matching Now parameter is acted on.
        break;

      }

    }

  }  // handle


  public String getId() {

    return id;

  }


  public void setId( String id ) {

    this.id = id;

  }
  
  
  /**
   * Adds the prebuilt pane to a parent Pane and registers the tag when an application is set. Any
   * other environment is only logged.
   */
  public void render( MenuEntry entry, Object renderingEnvironment ) {

    if( renderingEnvironment instanceof Pane ) {

      if( application != null ) {

        ((ServletApplication) application).addInteractiveTag( this );

      }

      Pane parentPane = (Pane) renderingEnvironment;
      parentPane.add( pane );

    }
    else {

      Logger.getLogger( "bsm" ).error( "Rendering environment " +
        renderingEnvironment + " of class " + renderingEnvironment.getClass() +
        " is not supported by MiniCalendar" );

    }

  }
    

  /** 
   * Submenu showing this mini-calendar for gui3.
   */
  private class SubEntry extends SimpleMenuEntry {
    
    MiniCalendar miniCalendar;
    
    /**
     * The mini calendar is both the parent of this submenu and its renderer.
     */
    SubEntry( Application application, MiniCalendar miniCalendar ) {

      super( miniCalendar, application, "MiniCalendarSub",
        new LocalizedString( "Menu", "MiniCalendar" ) );

      this.miniCalendar = miniCalendar;
      
    }
    
  
    public MenuEntryRenderer getRenderer() {
      
      return miniCalendar;
      
    }
    

    /**
     * Enabled and visible only while gui4 is off.
     */
    public boolean isEnabled() {

      return !application.gui4();

    }


    public boolean isVisible() {

      return !application.gui4();

    }
    

  }  // SubEntry
  
  
  public Pane getPane() {
    
    return pane;
    
  }
  
  
  /**
   * Listeners are attached to the calendar, which exists only after the servlet set-up in
   * setApplication.
   */
  public void addActionListener( ExtendedActionListener listener ) {
    
    calendar.addActionListener( listener );
    
  }
  
  
  
  public boolean getVisible() {

    return !application.gui4();

  }


  /**
   * Enabled exactly when visible.
   */
  public boolean getEnabled() {

    return getVisible();

  }
   

}  // class
