/*
 * Portlet that shows the classic intro view, built by the view manager from
 * "bshfile:CreateIntroView.java". getView creates the view on its first call and caches it;
 * reloadPortlet clears the cache so the next call builds it anew. If building fails, the error is
 * shown and the application's current view is cached in its place. The title is the view's
 * caption.
 */
package com.cyteto.v20.intro.classic.impl;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.portal.BasePortlet;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletConfig;

public class ClassicIntroPortlet extends BasePortlet {

	private View view;
	
	public ClassicIntroPortlet( WebBasedApplication aApplication, PortalView aPortalView, PortletConfig aPortletConfig ) {
		super( aApplication, aPortalView, aPortletConfig );
	}

	/**
	 * @see com.cyteto.v20.gui.portal.Portlet#getView()
	 */
	@Override
	public View getView() {

		if ( view == null ) {
			try {
				// Any call to getView, including the one from getTitle, can trigger this build.
				view = application.getViewManager().newView( "bshfile:CreateIntroView.java" );
			} catch ( ApplicationException ex ) {
				application.show( ex );
				view = application.getCurrentView();
			}
		}

		return view;

	}

	/**
	 * @see com.cyteto.v20.gui.portal.Portlet#reloadPortlet()
	 */
	@Override
	public void reloadPortlet() {
		view = null;
	}

	/**
	 * @see com.cyteto.v20.gui.portal.Portlet#getTitle()
	 */
	@Override
	public String getTitle() {
		return getView().getCaption( false );
	}

	/**
	 * @see com.cyteto.v20.gui.portal.Portlet#getExtraConfig()
	 */
	@Override
	public String getExtraConfig() {
		return null;
	}
	
}
