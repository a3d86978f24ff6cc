/*
 * Creates ConsolidatePortlet instances for a portal view, each given the application kept at
 * construction along with the portal view and portlet config. The newPortlet flag does not change
 * what is built. A single static PortletClass describes this portlet type to callers of
 * getPortletClass.
 */
package com.cyteto.v20.intro.consolidate;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.my.PortletFactory;

public class ConsolidateViewIntroPlugin implements PortletFactory, ApplicationComponent {
    
    
    private WebBasedApplication application;

    
    /**
     * Shared by all instances; it names the portlet ConsolidateView, passes calendar_today, and
     * points back to this class.
     */
    private static PortletClass
    portletClass = new PortletClass( "ConsolidateView", "calendar_today",
            ConsolidateViewIntroPlugin.class );

       
    public ConsolidateViewIntroPlugin( WebBasedApplication application ) {
        this.application = application;
    }

    
    @Override
    public Portlet createPortlet( PortalView portalView, PortletConfig portletConfig, boolean newPortlet ) {

        return new ConsolidatePortlet( application, portalView, portletConfig );
        
    }
    
    
    public static PortletClass getPortletClass() {
        
        return portletClass;
        
    }
    
}
