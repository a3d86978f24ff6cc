/*
 * Serves as both the action and the build node that open the controlling area. It reports the
 * area's key, caption, access key and "chart" icon, and perform shows a new
 * ControllerNavigatorView. As a leaf node it has no children. The ajax and confirm-on-frontend
 * flags start false and can be changed through setters.
 */
package com.cyteto.v20.controlling;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.build.access.BuildAcl;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;
import java.util.Collection;
import java.util.Collections;

public class ControllerNavigatorAction implements Action, BuildNode {


  @Override
  public AccessControlKey getAccessControlKey() {
    return BuildAcl.CONTROLLING_AREA;
  }


  @Override
  public LocalizedString getCaption() {
    return ControllingArea.CAPTION;
  }


  @Override
  public String getGroup() {
    return null;
  }


  @Override
  public String getIcon() {
    return "chart";
  }


  @Override
  public void perform( Application application ) {
    application.show( new ControllerNavigatorView( application ) );
  }


  @Override
  public BuildKey getKey() {
    return ControllingArea.CONTROLLING_AREA_KEY;
  }


  @Override
  public Action getAction() {
    return this;
  }


  @Override
  public Color getBackgroundColor() {
    return null;
  }


  @Override
  public Browseable getChild( String name ) {
    return null;
  }


  @Override
  public Collection<Browseable> getChildren() {
    return Collections.emptyList();
  }


  @Override
  public boolean getHighlight() {
    return false;
  }


  @Override
  public String getName() {
    // The node name comes from the controlling area's build key.
    return getKey().getName();
  }


  @Override
  public boolean isNewLine() {
    return false;
  }


  @Override
  public boolean isSeparator() {
    return false;
  }


  @Override
  public boolean hasChildren() {
    return false;
  }

  private boolean ajax = false;


  @Override
  public boolean getAjax() {
    return ajax;
  }


  public void setAjax( boolean ajax ) {
    this.ajax = ajax;
  }

  private boolean confirmOnFrontend;


  @Override
  public boolean getConfirmOnFrontend() {
    return confirmOnFrontend;
  }


  public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
    this.confirmOnFrontend = confirmOnFrontend;
  }

}
