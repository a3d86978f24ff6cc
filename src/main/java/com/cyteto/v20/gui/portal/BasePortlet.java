/*
 * Base for portlets whose persistent state lives in their PortletConfig, so expansion, instance
 * index, factory class and id are read from and written to the config rather than held here. A
 * local customize flag is combined with the owning view's flag, and the rendering tag is built
 * lazily.
 */
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.cgi.ServletApplication;

public abstract class BasePortlet
                implements Portlet {

    protected WebBasedApplication application;
    private PortalView portalView;
    private PortletConfig portletConfig;

    public BasePortlet( WebBasedApplication application,
                        PortalView portalView,
                        PortletConfig portletConfig ) {

        this.application = application;
        this.portalView = portalView;
        this.portletConfig = portletConfig;
    }

    public boolean getExpanded() {
        return portletConfig.getExpanded();
    }


    public void setExpanded( boolean expanded ) {
        portletConfig.setExpanded( expanded );
    }


    public int getInstanceIndex() {
        return portletConfig.getInstanceIndex();
    }


    public String getFactoryClass() {
        return portletConfig.getFactoryClass();
    }


    /**
     * Local properties-mode flag, toggled through isCustomize and setCustomize by
     * PortalView.toggleProperties.
     */
    private boolean customize = false;


    public boolean isCustomize() {
        return customize;
    }


    /**
     * True when this portlet or the whole portal view is customizing; isCustomize reports only the
     * local flag.
     */
    public boolean getCustomize() {
        return customize || portalView.getCustomize();
    }


    public void setCustomize( boolean customize ) {
        this.customize = customize;
    }


    public String getPortletId() {
        return portletConfig.getPortletId();
    }

    private PortletTag portletTag;


    public PortletTag getPortletTag() {

        if ( portletTag == null ) {

            // Requires the application to be a ServletApplication; the tag is built once and
            // reused.
            portletTag =
                new PortletTag( this, (ServletApplication) application );
        }

        return portletTag;
    }


    public PortletConfig getConfig() {
        return portletConfig;
    }

    public abstract String getExtraConfig();
}
