/*
 * Placeholder portlet with an empty title, no extra config and nothing to reload, which PortalView
 * shows in free cells while customizing.
 */
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.application.Application;

public class EmptyPortlet extends ViewBasedPortlet {

    public EmptyPortlet( Application application,
                         PortalView portalView,
                         PortletConfig portletConfig ) {

        super( application, portalView, portletConfig );
    }

    public void reloadPortlet() {

    }

    public String getTitle() {
        return "";
    }

    public String getExtraConfig() {
        return null;
    }
}
