/*
 * Declares what an application area exposes: its name and caption, its charts, its build node and
 * action listener, its access key, and the document types, icon and color used to present it.
 */
package com.cyteto.v20.area;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.RegisteredCollection;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.chart.Chart;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

public interface Area {

	public String getName();

	public LocalizedString getCaption();

	public RegisteredCollection getCharts();

	/**
	 * Building a chart by name can fail with any of the reflective exceptions listed, and callers
	 * must handle them.
	 */
	public Chart getChart( String chartName )
			throws IllegalAccessException, InstantiationException,
						InvocationTargetException, NoSuchMethodException;

	public String getChartDocumentType();

	/**
	 * Returns the build view node for this area.
	 */
	public BuildNode getBuildNode();

	public ExtendedActionListener getActionsListener();

	public AccessControlKey getAccessControlKey();

	public Collection< String > getDocumentTypes();

	public String getIcon();

	public Color getColor();

}
