/*
 * A leaf Browseable used as a list menu item. It stores a name taken from the action argument, a
 * caption, an icon, a highlight flag, a background colour and an ajax flag, each with a setter
 * except the name. The remaining Browseable methods return fixed answers: no Action object, no
 * children, no group, never a separator or new line, and the all-rights access key.
 */
package com.cyteto.v20.gui.cgi.list.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

/**
 * A configurable menu entry of a list.
 */
public class ListMenuEntry implements Browseable {

  
  private String name;
  private LocalizedString caption;
  private String icon;
  
  
  public ListMenuEntry( String caption, String icon, String action ) {
    // The action argument becomes the name that getName returns.
    this.name = action;
    // A plain caption is wrapped in a LocalizedString together with "Tooltip"; the other
    // constructor takes a LocalizedString as is.
    this.caption = new LocalizedString( "Tooltip", caption );
    this.icon = icon;
  }

  
  public ListMenuEntry( LocalizedString caption, String icon, String action ) {
    this.name = action;
    this.caption = caption;
    this.icon = icon;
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
  
  
  @Override
  public Action getAction() {
    // No Action object is attached; the entry's action exists only as its name.
    return null;
  }

  
  @Override
  public AccessControlKey getAccessControlKey() {
    // Every instance returns the same all-rights key, whatever its name.
    return StaticAccessKey.ALL_RIGHTS_KEY;
  }

  
  @Override
  public List<Browseable> getChildren() {
    // A leaf: children are empty, getChild returns null for any step and hasChildren is false.
    return Collections.emptyList();
  }

  
  @Override
  public Browseable getChild( String step ) {
    return null;
  }

  
  private boolean highlight = false;
  
  @Override
  public boolean getHighlight() {
    return highlight;
  }

  
  public void setHighlight( boolean value ) {
    this.highlight = value;
  }
  
  
  @Override
  public boolean isSeparator() {
    return false;
  }

  
  /**
   * Null until setBackgroundColor is called.
   */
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

  @Override
  public String getGroup() {
    return null;
  }

  @Override
  public boolean hasChildren() {
    return false;
  }

  
  /**
   * False unless setAjax turns it on.
   */
  private boolean ajax = false;
  
  @Override
  public boolean getAjax() {
    return ajax;
  }

  
  public void setAjax( boolean ajax ) {
    this.ajax = ajax;
  }
  
}
