/*
 * Embeds a sub view. setSubView makes this component the sub view's listener and sets the sub
 * view's parent to the view given at construction. The listener callbacks clearValidity and
 * redisplay are forwarded to that parent view.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewListener;

/**
 * View component that embeds a sub view into its parent view.
 */
public class SubViewComponent extends AbstractViewComponent
		implements ParentComponent, ViewListener {


	private View subView;
	private View view;


	public SubViewComponent( String name, Geometry geometry, View view ) {
		super( SUB_VIEW, name, geometry );
		this.view = view;
	}


	@Override
	public View getSubView() {
		return subView;
	}


	@Override
	public void setSubView( View subView ) {
		// A null sub view is stored without wiring.
		if (subView != null) {
			subView.setViewListener( this );
			subView.setParentView( this.view );
		}
		this.subView = subView;
	}


	private boolean fit = true;


	public boolean getFit() {
		return fit;
	}


	public void setFit( boolean fit ) {
		this.fit = fit;
	}


	@Override
	public void clearValidity() {
		view.clearValidity();
	}


	@Override
	public void redisplay() {
		view.redisplay();
	}
}
