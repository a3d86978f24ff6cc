/*
 * Stores one portlet tab's layout in user preferences under a prefix derived from its tab index.
 * load fills the inherited grid and column count from the preferences, and save writes them back.
 * Both run while locked on the same UserPreferences object.
 */
package com.cyteto.v20.intro.base;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.portal.AbstractPortalConfig;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.gui.portal.PortletManager;
import com.cyteto.v20.userpref.UserPreferences;

public class PortletTabConfig extends AbstractPortalConfig {


	private UserPreferences userPref;
	private int tabIndex;


	private PortletTabConfig( UserPreferences userPref, int tabIndex ) {
		super();
		this.userPref = userPref;
		this.tabIndex = tabIndex;
	}


	/**
	 * Reads the stored layout straight away, unlike createEmpty.
	 */
	public static PortletTabConfig load( UserPreferences userPref, int tabIndex ) {
		PortletTabConfig config = new PortletTabConfig( userPref, tabIndex );
		config.load();
		return config;
	}


	public static PortletTabConfig createEmpty( UserPreferences userPref, int tabIndex ) {
		return new PortletTabConfig( userPref, tabIndex );
	}


	/**
	 * Entries without a geometry are skipped, and entries that throw are logged and skipped, so
	 * one bad entry does not stop the load. A missing column count defaults to 3 and is clamped to
	 * the range 1 to 4; for example, a stored 6 becomes 4.
	 */
	@Override
	protected void load() {
		synchronized ( userPref ) {
			grid.clear();
			int pluginCount = userPref.count( getPrefix() + "Plugin.Class" );
			for( int i = 0; i < pluginCount; i++ ) {
				try {
					PortletConfig portletConfig = PortletManager.loadConfig( userPref, getPrefix(), i );
					Geometry geometry = portletConfig.getGeometry();
					if ( geometry != null ) {
						grid.put( geometry, portletConfig );
					}
				}
				catch ( Exception ex ) {
					BsmLogger.logger.fatal( "Inconsistent data found in user preferences. Will ignore and continue normally.", ex );
				}
			}
			Value value = userPref.get( getPrefix() + "ColumnCount" );
			columnCount = J.isNull( value ) ? 3 : value.intValue();
			if ( columnCount < 1 ) {
				columnCount = 1;
			}
			if ( columnCount > 4 ) {
				columnCount = 4;
			}
		}
	}


	@Override
	public void save() {
		// Compacts the grid before locking. It then removes every stored portlet under the prefix
		// and writes back only the non-empty ones, so stale entries never survive.
		compact();
		synchronized ( userPref ) {
			PortletManager.removeAllPortlets( userPref, getPrefix() );
			for( Geometry geometry : grid.keySet() ) {
				PortletConfig portletConfig = grid.get( geometry );
				if ( portletConfig != null && ! portletConfig.isEmpty() ) {
					PortletManager.save( userPref, getPrefix(), portletConfig );
				}
			}
			userPref.set( getPrefix() + "ColumnCount", new Value( columnCount ) );
		}
	}


	/**
	 * Index 2 maps to "intro.MyIntro." and any other index n to "intro.MyIntro" plus n - 1. For
	 * example, 3 gives "intro.MyIntro2." and 5 gives "intro.MyIntro4.".
	 */
	public String getPrefix() {
		if ( tabIndex == 2 ) {
			return "intro.MyIntro.";
		}
		else {
			return "intro.MyIntro" + ( tabIndex - 1 ) + ".";
		}
	}


	/**
	 * Changes the prefix used by later load and save calls.
	 */
	public void setTabIndex( int tabIndex ) {
		this.tabIndex = tabIndex;
	}


}
