/*
 * Serializes one tab's ordered portlet list and its column count for XStream. It can be built from
 * a stored PortletTabConfig or filled through setColumnCount and addPortlet.
 */
package com.cyteto.v20.intro.templates;

import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.base.PortletTabConfig;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias(value = "PortletTab")
public class PortletTabConfigXml {

	/**
	 * With an implicit collection, XStream writes each portlet element directly under the tab
	 * element, with no wrapping list element.
	 */
	@XStreamImplicit
	@XStreamAlias(value = "Portlets")
	List<PortletConfigXml> portlets = new ArrayList<PortletConfigXml>();

	/**
	 * The default of 3 applies to instances made with the no-argument constructor until
	 * setColumnCount is called.
	 */
	@XStreamAlias(value = "ColumnCount")
	@XStreamAsAttribute
	int columnCount = 3;


	/**
	 * Keeps the portlets in the order getPortletConfigs returns them.
	 */
	public PortletTabConfigXml( PortletTabConfig portletTabConfig ) {
		for ( PortletConfig portletConfig : portletTabConfig.getPortletConfigs() ) {
			PortletConfigXml portletConfigXml = new PortletConfigXml( portletConfig );
			portlets.add( portletConfigXml );
		}
		columnCount = portletTabConfig.getColumnCount();
	}


	public PortletTabConfigXml() {
	}


	public void setColumnCount( int columnCount ) {
		this.columnCount = columnCount;
	}
	

	public void addPortlet( PortletConfigXml portletXml ) {
		portlets.add( portletXml );
	}


}
