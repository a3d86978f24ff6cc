/*
 * Produces InfoMarket portlets for the portal's intro page: each createPortlet call wraps the
 * application given at construction in a new InfoMarketPortlet for the requested view and config.
 * The static getPortletClass describes this portlet type.
 */
package com.cyteto.v20.infomarket.component;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.my.PortletFactory;

public class InfoMarketIntroPlugin
    implements PortletFactory
{


  /**
   * A single static instance, shared by every plugin object, which ties the identifiers
   * "InfoMarket" and "infomarket" to this factory class.
   */
  private static PortletClass portletClass =
      new PortletClass("InfoMarket", "infomarket",
          InfoMarketIntroPlugin.class );

  private WebBasedApplication application;


  public InfoMarketIntroPlugin( WebBasedApplication application ) {
    this.application = application;
  }


  public Portlet createPortlet( PortalView portalView,
                                PortletConfig portletConfig,
                                boolean newPortlet ) {
    // The newPortlet flag is not used, so new and restored portlets are built the same way.
    return new InfoMarketPortlet( application, portalView, portletConfig );
  }


  public static PortletClass getPortletClass() {
    return portletClass;
  }

}
