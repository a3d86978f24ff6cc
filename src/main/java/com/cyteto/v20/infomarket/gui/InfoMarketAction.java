/*
 * Menu action that starts InfoMarket. Its access key, and through that its name, comes from the
 * menu access manager under "StartInfoMarket". The caption and icon are constants, and performing
 * the action makes the application instantiate InfoMarketViewComponent.
 */
package com.cyteto.v20.infomarket.gui;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.access.MenuAccessManager;
import com.cyteto.v20.infomarket.component.InfoMarketViewComponent;
import com.cyteto.v20.locale.LocalizedString;

public class InfoMarketAction
    implements Action,
               ApplicationComponent
{


  public final static LocalizedString CAPTION =
      new LocalizedString("InfoMarket", "InfoMarket");
  public final static String ICON = "infomarket";

  private AccessControlKey accessControlKey;


  public InfoMarketAction( MenuAccessManager menuAccessManager ) {
    // The key is looked up once at construction, so access checks and getName use that same key.
    this.accessControlKey = menuAccessManager.getAccessKey( "StartInfoMarket" );
  }


  @Override
  public AccessControlKey getAccessControlKey() {
    return accessControlKey;
  }


  @Override
  public LocalizedString getCaption() {
    return CAPTION;
  }


  @Override
  public String getIcon() {
    return ICON;
  }


  @Override
  public void perform( Application application ) {
    // instantiating the component shows the InfoMarket view
    application.getComponentOfType( InfoMarketViewComponent.class );
  }


  @Override
  public String getGroup() {
    return null;
  }


  @Override
  public String getName() {
    // The action's name is the access key's name, so it stays in step with the "StartInfoMarket"
    // lookup.
    return accessControlKey.getName();
  }


  /**
   * Both flags start as false and change only through their setters.
   */
  private boolean ajax = false;
  private boolean confirmOnFrontend;


  @Override
  public boolean getAjax() {
    return ajax;
  }


  public void setAjax(boolean ajax) {
    this.ajax = ajax;
  }


  @Override
  public boolean getConfirmOnFrontend() {
    return confirmOnFrontend;
  }


  public void setConfirmOnFrontend(boolean confirmOnFrontend) {
    this.confirmOnFrontend = confirmOnFrontend;
  }
}
