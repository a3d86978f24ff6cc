/*
 * Factory that returns an EmptyPortlet for any config, plus a static helper that builds a
 * placeholder config naming this factory's class.
 */
package com.cyteto.v20.gui.portal;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.intro.my.PortletFactory;

public class EmptyPortletFactory implements PortletFactory, ApplicationComponent {

    private Application application;

    public EmptyPortletFactory( Application application ) {

        this.application = application;
    }

    public Portlet createPortlet( PortalView portalView,
                                  PortletConfig portletConfig,
                                  boolean newPortlet ) {

        return new EmptyPortlet( application, portalView, portletConfig );
    }

    public static PortletConfig createPortletConfig( Geometry geometry ) {

        // Uses the same arguments as the placeholder config PortalView.reloadPortlets builds for
        // free cells, so both give equivalent empty slots.
        return new PortletConfig( EmptyPortletFactory.class.getName(), 0,
                 geometry,
                 true,
                 null );
    }
}
