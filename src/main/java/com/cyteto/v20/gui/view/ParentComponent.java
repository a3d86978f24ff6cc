package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;

/**
 * A view component that holds a sub view.
 */
public interface ParentComponent extends ViewComponent {


	/**
	 * Returns the embedded view, or null if none is set.
	 */
	public abstract View getSubView();


	public abstract void setSubView( View subView );

}
