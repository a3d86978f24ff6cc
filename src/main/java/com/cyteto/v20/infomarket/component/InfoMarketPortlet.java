/*
 * Wraps the InfoMarket main view as a portal portlet. The view is built lazily on the first
 * getView call and cached, reloadPortlet refreshes it, and the title comes from the application's
 * captions.
 */
package com.cyteto.v20.infomarket.component;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.portal.BasePortlet;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.infomarket.base.Factory;
import com.cyteto.v20.infomarket.gui.InfoMarketView;

public class InfoMarketPortlet
    extends BasePortlet
{


  private InfoMarketView view;


  public InfoMarketPortlet( WebBasedApplication application,
                              PortalView portalView,
                              PortletConfig portletConfig ) {
    super( application, portalView, portletConfig );
  }


  public View getView() {

    if ( view == null ) {

      // Outside a servlet application a new empty View is returned on each call and nothing is
      // cached, so view stays null and reloadPortlet does nothing there.
      if ( !( application instanceof ServletApplication ) ) {
        return new View( application );
      }

      Factory factory = application.getComponentOfType(
          Factory.class);

      view =  new InfoMarketView( application,
          factory );
    }

    return view;

  }


  /**
   * A reload before the first getView has nothing to refresh, so it is skipped.
   */
  public void reloadPortlet() {
      if ( view != null )
          view.reloadData();
  }


  public String getTitle() {
      return application.getCaption( "InfoMarket", "InfoMarket" );
  }


  public String getExtraConfig() {
    return null;
  }

}
