package com.cyteto.v20.intro.my;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;

/**
 * Component that builds portlets of one type for the portal.
 */
public interface PortletFactory extends ApplicationComponent {

  /**
   * Create a new portlet of that type. This method might return null if that
   * portlet would not make sense today - for example, a portlet absolutely
   * relying on the existence of a document which is no longer there - or
   * because this portlet shall no longer be used. For the GUI, a null return
   * parameter indicates that this portlet should not be displayed.
   */
  Portlet createPortlet( PortalView portal, PortletConfig def, boolean newPortlet );

}
