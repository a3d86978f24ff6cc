/*
 * Holds one portlet's geometry, expanded flag, factory class name, instance index and extra
 * configuration string for XStream serialization. One constructor copies these values from a
 * PortletConfig, and createConfig builds a new PortletConfig from them, so a round trip carries
 * all five values across.
 */
package com.cyteto.v20.intro.templates;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * XML serialization of the configuration of a portlet.
 *
 */
@XStreamAlias(value = "Portlet")
public class PortletConfigXml {

	@XStreamAlias(value = "Geometry")
	private Geometry geometry;

	@XStreamAlias(value = "Expanded")
	private boolean expanded;

	@XStreamAlias(value = "FactoryClass")
	private String factoryClass;

	@XStreamAlias(value = "InstanceIndex")
	private int instanceIndex;

	@XStreamAlias(value = "ExtraConfig")
	private String extraConfig;


	public PortletConfigXml( PortletConfig portletConfig ) {
		this( portletConfig.getGeometry(), portletConfig.getExpanded(),
				portletConfig.getFactoryClass(),
				portletConfig.getInstanceIndex(), portletConfig.getExtraConfig() );
	}


	public PortletConfigXml( Geometry geometry, boolean expanded,
			String factoryClass, int instanceIndex, String extraConfig ) {
		this.geometry = geometry;
		this.expanded = expanded;
		this.factoryClass = factoryClass;
		this.instanceIndex = instanceIndex;
		this.extraConfig = extraConfig;
	}


	/**
	 * PortletConfig takes its arguments in a different order from this class's constructor:
	 * factory class, index, geometry, expanded flag, extra configuration.
	 */
	public PortletConfig createConfig() {
		return new PortletConfig( factoryClass, instanceIndex,
				geometry, expanded, extraConfig );
	}


}
