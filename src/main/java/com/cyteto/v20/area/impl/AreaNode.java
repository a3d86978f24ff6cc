/*
 * An abstract browse node tied to an area, which acts as its own Action. When performed, it first
 * runs the parent's beforeChildAction and then its own beforeAction. It then shows itself in the
 * matching AreaBrowseView, or in a plain SimpleBrowseView when it has no parent or no area view is
 * found or created. Subclasses supply the area, the parameter view and both hooks.
 */
package com.cyteto.v20.area.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.area.Area;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.impl.BrowserBuildNode;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.browse.BrowseUtils;
import com.cyteto.v20.gui.browse.SimpleBrowseView;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;

/**
 * <p>Node with capability to link with an area and to create an appropriate
 * browse view.</p>
 */
public abstract class AreaNode extends BrowserBuildNode {
	
	private AreaNode parent;

	public AreaNode( AreaNode parent, 
			BuildKey buildKey, 
			String iconId, 
			LocalizedString label, 
			AccessControlKey acck ) {
		super( buildKey, iconId, label, acck );
		this.parent = parent;
	}

	@Override
	public Action getAction() {
		return this;
	}
	
	@Override
	public void perform( Application application ) {
		if ( parent != null )
			parent.beforeChildAction();
		beforeAction();
		AreaBrowseView areaBrowseView = null;
		// Only nodes with a parent look for an area view, found by the key of their area's build
		// node. If none exists and gui4 holds, a view on the parent's area is created and shown.
		if ( parent != null ) {
			areaBrowseView = BrowseUtils.findAreaBrowseView(
					( ServletApplication ) application, getArea().getBuildNode().getKey() );
			if ( ( areaBrowseView == null ) && application.gui4() ) {
				areaBrowseView = new AreaBrowseView( application, parent.getArea() );
				application.show( areaBrowseView );
			}
		}
		// This is reached for root nodes and whenever no area view was found or created.
		if ( areaBrowseView == null )
			application.show( new SimpleBrowseView( application, this ) );
		else
			areaBrowseView.browse( this );
	}
	
	/**
	 * <p>Called on the parent before one of its children performs.</p>
	 */
	protected abstract void beforeChildAction();
	
	/**
	 * <p>Called before this node performs.</p>
	 */
	protected abstract void beforeAction();
	
	public abstract View getParamView();

	public abstract Area getArea();

	public AreaNode getParent() {
		return parent;
	}
	
}
