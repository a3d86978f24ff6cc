/*
 * Converts an intro configuration and its per-tab portlet layouts into an XStream-annotated object
 * tree, and converts that tree back. The capturing constructor reads the default tab, the tab
 * count and the captions from the configuration. It loads each tab's portlet layout from the user
 * preferences by tab index. createConfig reverses this: it builds a fresh configuration, restores
 * each tab's caption and layout, and saves both. Tab indexes are the shared keys of the caption
 * map and the layout map.
 */
package com.cyteto.v20.intro.templates;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.base.IntroConfiguration;
import com.cyteto.v20.intro.base.PortletTabConfig;
import com.cyteto.v20.userpref.UserPreferences;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.HashMap;
import java.util.Map;

/**
 * XML serialization of an intro configuration template.
 * <p>
 * An intro configuration is a set of tabs, and each tab contains a list
 * of configurations for portlets, their geometries and their configurations.
 * 
 */

@XStreamAlias(value = "IntroTemplate")
public class IntroConfigurationXml {

	@XStreamAlias(value = "DefaultTab")
	@XStreamAsAttribute
	private int defaultTab;

	@XStreamAlias(value = "TabCount")
	@XStreamAsAttribute
	private int tabCount;

	@XStreamAlias(value = "TabCaptions")
	private HashMap<Integer, String> tabCaptions;

	@XStreamAlias(value = "PortleTabConfigs")
	private Map<Integer, PortletTabConfigXml> portletTabConfigs = new HashMap<Integer, PortletTabConfigXml>();


	/**
	 * Captures tabs 0 to tabCount-1, so a tab count of 3 fills keys 0, 1 and 2 in both maps with
	 * the same indexes.
	 */
	public IntroConfigurationXml( IntroConfiguration config, UserPreferences userPref ) {

		this.defaultTab = config.getDefaultTab();
		this.tabCount = config.getTabCount();
		tabCaptions = new HashMap<Integer, String>();
		for ( int i = 0; i < tabCount; i++ ) {
			String caption = config.getTabCaption( i );
			tabCaptions.put( i, caption );
			PortletTabConfig portletTabConfig = PortletTabConfig.load( userPref, i );
			PortletTabConfigXml portletTabConfigXml = new PortletTabConfigXml( portletTabConfig );
			portletTabConfigs.put( i, portletTabConfigXml );
		}

	}


	/**
	 * Starts with an empty caption map and an empty layout map, so that setTabCount and
	 * setTabCaption can fill them.
	 */
	public IntroConfigurationXml() {
		tabCaptions = new HashMap<Integer, String>();
	}


	public IntroConfiguration createConfig( Application application,
			UserPreferences userPreferences ) {

		IntroConfiguration introConfig = new IntroConfiguration( application, userPreferences, false );
		introConfig.setDefaultTab( defaultTab );
		introConfig.setTabCount( tabCount );

		// Driven by the caption keys, not by tabCount. A tab without a caption entry gets no
		// caption and no layout restored, and a caption without a layout entry only restores the
		// caption.
		for ( Map.Entry<Integer, String> entry : J.iterable( tabCaptions.entrySet() ) ) {
			Integer tabIndex = entry.getKey();
			introConfig.setTabCaption( tabIndex, entry.getValue() );
			PortletTabConfigXml tabConfigXml = portletTabConfigs.get( tabIndex );
			if ( tabConfigXml != null ) {
		        // Builds the tab layout from an empty one instead of loading the stored one, so
		        // the layout holds only the template's portlets.
		        PortletTabConfig tabConfig = PortletTabConfig.createEmpty( userPreferences, tabIndex );
				for ( PortletConfigXml portletConfigXml :
					J.iterable( tabConfigXml.portlets ) ) {
					PortletConfig portletConfig = portletConfigXml.createConfig();
					// A portlet with a null geometry is skipped, because add needs the geometry as
					// its first argument.
					if ( portletConfig.getGeometry() != null ) {
						tabConfig.add( portletConfig.getGeometry(), portletConfig );
					}
				}
				tabConfig.setColumnCount( tabConfigXml.columnCount );
				// Each tab layout is saved before the configuration itself is saved below.
				tabConfig.save();
			}
		}

		introConfig.save();
		return introConfig;
	}


	public void setTabCount( int tabCount ) {
		this.tabCount = tabCount;
	}


	public void setTabCaption( int tabIndex, String title ) {
		tabCaptions.put( tabIndex, title );
	}


}
