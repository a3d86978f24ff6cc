/*
 * Provides one toolbar button that is both a leaf Browseable and an executable Action. A button is
 * built from a caption, icon, action name, callback, access key, group and optionally a condition,
 * and its rendering flags (highlight, background colour, caption visibility, ajax, front-end
 * confirmation) are set afterwards through setters. When the toolbar performs the action, the
 * stored callback is called with the action name, so one callback can serve several buttons by
 * switching on that name. For web tests it also derives a stable element id from the action name.
 */
package com.cyteto.v20.gui.documenttoolbar;

import com.cyteto.v20.J;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.webtest.Webtest;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;

/**
 * An action, which can be rendered in a {@link DocumentToolbar}.
 */
public class ToolbarAction implements Browseable, Action {
  
  private static final long serialVersionUID = 1L;
  private String name;
  private LocalizedString caption;
  private String icon;
  private SimpleCallback callback;
  private AccessControlKey accessControlKey;

  /**
   * The caption string is wrapped as a LocalizedString in the "Tooltip" category; this form leaves
   * the condition null.
   */
  public ToolbarAction(
    String caption,
    String icon,
    String action,
    SimpleCallback callback,
    AccessControlKey accessControlKey,
    String group ) {    
    this.name = action;
    this.caption = new LocalizedString( "Tooltip", caption );
    this.icon = icon;
    this.callback = callback;
    this.accessControlKey = accessControlKey;
    this.group = group;
  }

  public ToolbarAction(
    LocalizedString caption,
    String icon,
    String action,
    SimpleCallback callback,
    AccessControlKey accessControlKey,
    Condition condition,
    String group ) {    
    this.name = action;
    this.caption = caption;
    this.icon = icon;
    this.callback = callback;
    this.accessControlKey = accessControlKey;
    this.condition = condition;
    this.group = group;
  }


  @Override
  public String getName() {
    return name;
  }
  
  
  @Override
  public LocalizedString getCaption() {
    return caption;
  }

  
  public void setCaption( LocalizedString caption ) {
    this.caption = caption;
  }

  
  @Override
  public String getIcon() {
    return icon;
  }
  
  
  public void setIcon( String icon ) {
    this.icon = icon;
  }

  
  /**
   * Returns itself so that whoever holds the Browseable can call perform directly on the button.
   */
  @Override
  public Action getAction() {
    return this;
  }

  
  @Override
  public AccessControlKey getAccessControlKey() {
    return accessControlKey;
  }

  
  /**
   * A button is a leaf: no children, getChild always null and hasChildren false.
   */
  @Override
  public Collection<Browseable> getChildren() {
    return Collections.emptyList();
  }

  
  @Override
  public Browseable getChild( String name ) {
    return null;
  }

  
  /**
   * The application argument is ignored; the callback receives only the action name, for example
   * "Save" for a button built with action "Save".
   */
  @Override
  public void perform( Application application ) {
    callback.callback( name );
  }
  
  
  private Condition condition;
  
  
  public Condition getCondition() {
    return condition;
  }
  
  
  private boolean highlight = false;
  
  
  @Override
  public boolean getHighlight() {
    return highlight;
  }
  
  
  public void setHighlight( boolean highlight ) {
    this.highlight = highlight;
  }


  /**
   * Always a real button, never a separator or a line break in the bar.
   */
  @Override
  public boolean isSeparator() {
    return false;
  }

  
  private Color backgroundColor;
  
  
  @Override
  public Color getBackgroundColor() {
    return backgroundColor;
  }
  
  
  public void setBackgroundColor( Color backgroundColor ) {
    this.backgroundColor = backgroundColor;
  }


  @Override
  public boolean isNewLine() {
    return false;
  }

  private String group;
  
  
  @Override
  public String getGroup() {
    return group;
  }
  
  
  public void setGroup( String group ) {
    this.group = group;
  }

  
  @Override
  public String toString() {
    return name;
  }

  
  @Override
  public boolean hasChildren() {
    return false;
  }

  
  /**
   * Off by default, so only the icon is shown unless a caller turns this on.
   */
  private boolean showCaptionInBar = false;

  
  /**
   * Whether the caption of the button is shown in the bar.
   * See {@link #setShowCaptionInBar(boolean)}
   */
  public boolean getShowCaptionInBar() {
    return showCaptionInBar;
  }
  
  
  /**
   * Sets whether the caption of the button is shown in the bar.
   */
  public void setShowCaptionInBar( boolean showCaptionInBar ) {
    this.showCaptionInBar = showCaptionInBar;
  }


  /**
   * Off by default; it is only ever true when setAjax is called.
   */
  private boolean ajax = false;
  
  
  @Override
  public boolean getAjax() {
    return ajax;
  }
  
  
  public void setAjax( boolean ajax ) {
    this.ajax = ajax;
  }


  /**
   * Return a distinct Selenium Id for this item.
   */
  public String getSeleniumId() {
    // Outside Selenium runs no id is produced and null is returned.
    if( Webtest.SELENIUM ) {
      String seleniumId = name;
      if( seleniumId.startsWith( "USERACTION" ) ) {
        seleniumId = J.after( seleniumId, "USERACTION" );
      }
      if( seleniumId.startsWith( "UserAction_" ) ) {
        seleniumId = J.after( seleniumId, "UserAction_" );
      }
      // Removes leading digits and underscores that are left after the prefix handling, so
      // "12_Save" becomes "Save"; an all-digit name ends as an empty string and the loop stops
      // there.
      while( !seleniumId.isEmpty()
        && ( Character.isDigit( seleniumId.charAt( 0 ) ) || seleniumId.charAt( 0 ) == '_' ) ) {
        seleniumId = seleniumId.substring( 1 );
      }
      // The fixed "Selenium_" prefix keeps the id from starting with a digit even when the cleaned
      // name is empty.
      return( "Selenium_" + Webtest.cleanCssClassName( seleniumId ) );
    } else {
      return( null );
    }
  }
  
  
  /**
   * No initializer, so it starts as false and the button runs without a front-end confirmation
   * unless set.
   */
  private boolean confirmOnFrontend;

  @Override
  public boolean getConfirmOnFrontend() {
    return confirmOnFrontend;
  }
  
  
  public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
    this.confirmOnFrontend = confirmOnFrontend;
  }
  
}
