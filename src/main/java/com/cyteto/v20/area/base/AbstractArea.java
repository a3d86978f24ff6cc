/*
 * Base for concrete areas, where each area is at once the root build node of its subtree, its own
 * action listener and an application component. Constructing one registers it in the application's
 * Areas registry, so it can be found by name and document type as soon as the base constructor
 * returns. Performing the area opens an AreaBrowseView over it. Charts are made through
 * ChartRegistry using the chart document type each subclass supplies.
 */
package com.cyteto.v20.area.base;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.area.Area;
import com.cyteto.v20.area.Areas;
import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.area.impl.AreaNode;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.chart.Chart;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

public abstract class AbstractArea
		extends
			AreaNode
		implements
			Area,
			ExtendedActionListener,
			ApplicationComponent {

	private static final long serialVersionUID = 1L;


	public AbstractArea( Application application, String name,
								LocalizedString caption, BuildKey key,
								AccessControlKey accessControlKey, String icon,
								Collection< String > documentTypes,
								Color color ) {
		// The parent is null because the area tops its own subtree; the access key goes to the
		// superclass and is also kept here for getAccessControlKey.
		super( null, key, icon, caption, accessControlKey );
		this.application = application;
		this.accessControlKey = accessControlKey;
		this.documentTypes = documentTypes;
		this.color = color;
		// Adding clears the registry's document-type index, so this area's types are picked up on
		// the next lookup.
		Areas.getInstance( application ).add( this );
		reload();
	}


	private void reload() {
	}


	protected Application application;
	private AccessControlKey accessControlKey;

	private Collection< String > documentTypes;
	private Color color;


	@Override
	public Chart getChart( String chartName )
			throws IllegalAccessException, InstantiationException,
						InvocationTargetException, NoSuchMethodException {
		// Passes the subclass's chart document type and the requested name to ChartRegistry; its
		// reflective exceptions propagate unchanged.
		return ChartRegistry.createChart( application,
																			getChartDocumentType(),
																			chartName );
	}
	
	@Override
	public BuildNode getBuildNode() {
		return this;
	}


	@Override
	public ExtendedActionListener getActionsListener() {
		return this;
	}


	@Override
	public AccessControlKey getAccessControlKey() {
		return accessControlKey;
	}


	@Override
	public void perform( Application application ) {
		application.show( new AreaBrowseView( application, this ) );
	}


	@Override
	public Area getArea() {
		return this;
	}


	@Override
	public Collection< String > getDocumentTypes() {
		return documentTypes;
	}


	@Override
	public Color getColor() {
		return color;
	}

}
