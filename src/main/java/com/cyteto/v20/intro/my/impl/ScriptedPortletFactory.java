/*
 * A portlet factory whose every portlet runs a script. Each call builds a new ScriptedPortlet from
 * the portal's application, the portal, the config, and the script and title given by the
 * subclass. The newPortlet flag is ignored, and null is never returned.
 */
package com.cyteto.v20.intro.my.impl;

import com.cyteto.v20.gui.ScriptedPortlet;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.my.PortletFactory;

public abstract class ScriptedPortletFactory
    implements PortletFactory {

  @Override
  public Portlet createPortlet(
      PortalView portal,
      PortletConfig portletConfig,
      boolean newPortlet ) {
    
    return new ScriptedPortlet(
        portal.getApplication(),
        portal,
        portletConfig,
        getScript(),
        getTitle() );
  }

  
  /**
   * Called once for each portlet created.
   */
  public abstract String getScript();
  
  public abstract String getTitle();
  
}
