/*
 * Base for portlets that are themselves views: getView returns the object itself, while the
 * instance index, expanded flag, factory class and portlet id are read from and written to the
 * PortletConfig it was given. Because that config is shared, setExpanded is seen by whoever stores
 * it, such as the portal config save done by PortletFrame.
 */
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;

public abstract class ViewBasedPortlet extends View implements Portlet {

    protected PortalView portalView;

    protected PortletConfig portletConfig;

    private boolean forceResultView = false;



    public ViewBasedPortlet( Application application, PortalView portalView,
            PortletConfig portletConfig ) {
        super( application );
        this.portalView = portalView;
        this.portletConfig = portletConfig;
    }



    public PortalView getPortalView() {
        return portalView;
    }



    public boolean isForceResultView() {
        return forceResultView;
    }



    public void setForceResultView( boolean forceResultView ) {
        this.forceResultView = forceResultView;
    }



    public int getInstanceIndex() {
        return portletConfig.getInstanceIndex();
    }



    public boolean getExpanded() {
        return portletConfig.getExpanded();
    }



    /**
     * Writes into the shared config, not into a local field.
     */
    public void setExpanded( boolean expanded ) {
        portletConfig.setExpanded( expanded );
    }



    public View getView() {
        return this;
    }



    public abstract String getExtraConfig();



    public String getFactoryClass() {
        return portletConfig.getFactoryClass();
    }



    private boolean customize = false;



    public boolean isCustomize() {
        return customize;
    }



    public boolean getCustomize() {
        // Effective customize state: the portlet's own flag or the portal view's; isCustomize
        // returns only the portlet's own flag.
        return customize || portalView.getCustomize();
    }



    public void setCustomize( boolean customize ) {
        this.customize = customize;
    }



    public boolean isPortalViewCustomize() {
        return portalView.getCustomize();
    }



    public String getPortletId() {
        return portletConfig.getPortletId();
    }



    public PortletTag getPortletTag() {
        // Needs the application to be a ServletApplication, and builds a new tag on each call.
        return new PortletTag( this, ( ServletApplication )application );
    }



    public PortletConfig getConfig() {
        return portletConfig;
    }

}
