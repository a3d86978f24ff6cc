/*
 * Contract for a portal item: its view, title and rendering tag, state kept in its PortletConfig,
 * and a customize mode checked locally by isCustomize and combined by getCustomize.
 */
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.gui.View;

public interface Portlet {


    public boolean getExpanded();

    public void setExpanded( boolean expanded );

    public int getInstanceIndex();


    public View getView();

    public String getFactoryClass();

    public void reloadPortlet();

    public String getTitle();

    boolean isCustomize();

    boolean getCustomize();

    void setCustomize( boolean customize );

    public String getPortletId();

    public PortletTag getPortletTag();

    public PortletConfig getConfig();

    public String getExtraConfig();
}
