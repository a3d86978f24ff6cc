/*
 * Shows one portlet tab by backing it with a PortalView built from its PortletTabConfig. Under
 * gui4 the portal is wrapped in a View holding a tools div and a portal component. Otherwise the
 * PortalView itself is the tab view. createView reloads the portlets on every call and returns the
 * same view object each time.
 */
package com.cyteto.v20.intro.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.ComponentTypes;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.portal.PortalComponent;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletManager;
import com.cyteto.v20.intro.my.PluginRegistry;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.SimpleIdGenerator;

public class PortletTab implements IntroTab {


	protected IntroView introView;
	private int tabIndex;
	private PortalView portalView;
	private View tabView;


	public PortletTab( Application application, PortletTabConfig config,
			IntroView introView, PortletManager portletManager, int tabIndex ) {
		this.introView = introView;
		this.tabIndex = tabIndex;
		// The div id is passed to the PortalView and also written into the gui4 wrapper, which
		// links the two.
		String toolsDiv = "portaltools_" + NumberUtils.formatInt( ids.newId() );
		portalView = new PortalView( application, config, portletManager,
				PluginRegistry.getInstance( application ).getPortletClasses(), toolsDiv, introView );
		if ( application.gui4() ) {
			tabView = new View( application );
			Geometry g = new Geometry();
			tabView.addHtml( g, "<div id=\"" + toolsDiv + "\" ></div>", null );
			g = g.newLine();
			PortalComponent portalComponent = (PortalComponent)  tabView.add( ComponentTypes.PORTAL, g, (String) null );
			portalComponent.setPortalView( portalView );
			portalComponent.setWidth( "100%" );
			g = g.newLine();
		}
		else {
			tabView = portalView;
		}
	}


	@Override
	public View createView() {
		reloadTab();
		return tabView;
	}


	@Override
	public void reloadTab() {
		portalView.reloadPortlets();
	}


	/**
	 * Lets the portal side ask the owning IntroView for a full rebuild.
	 */
	public void reinstallView() {
		introView.reinstallView();
	}


	public IntroView getIntroView() {
		return introView;
	}


	@Override
	public String toString() {
		return debug();
	}


	public String debug() {
		return "Portlet Tab #" + tabIndex + ":\n" + portalView.getPortalConfig().debug();
	}


	/**
	 * Static, so every PortletTab instance draws its ids from the same generator.
	 */
	public static SimpleIdGenerator ids = new SimpleIdGenerator();


}
