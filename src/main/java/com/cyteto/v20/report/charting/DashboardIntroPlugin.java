/*
 * Registers the dashboard as a portlet type and builds DashboardPortlet instances on request,
 * passing each one the application and user preferences captured at construction. The static
 * portletClass describes the type and is shared by all instances of the plugin.
 */
package com.cyteto.v20.report.charting;

import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.Portlet;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.my.PortletFactory;
import com.cyteto.v20.userpref.UserPreferences;

public class DashboardIntroPlugin implements PortletFactory, ApplicationComponent
{
	
	
	private static PortletClass portletClass = new PortletClass( "Dashboard", "chart", DashboardIntroPlugin.class );
	
	
	private WebBasedApplication application;
	private UserPreferences userPref;
	
	
	public DashboardIntroPlugin( WebBasedApplication application, UserPreferences userPref )
	{
		
		this.application = application;		
		this.userPref = userPref;
		
	}
	
	
	
	@Override
	public Portlet createPortlet( PortalView portalView, PortletConfig portletConfig, boolean newPortlet )
	{
		// newPortlet is not used, so new portlets and restored portlets are built in the same way.
		return new DashboardPortlet( application, userPref, portalView, portletConfig );
	}	
	

	public static PortletClass getPortletClass()
	{
		return portletClass;
	}
	
	

	
	
}
