/*
 * Grid action that also carries a settable target view.
 */
package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * Grid action with a target view.
 */
public class GroupAction extends GridAction {


	/**
	 * The view to be shown.
	 */
	protected View targetView;


	public GroupAction( String name, LocalizeableObject caption, String actionCommand, View targetView ) {
		// Passes null as the second GridAction argument; the target view can be replaced later
		// through setTargetView.
		super( name, null, caption, actionCommand );
		this.targetView = targetView;
		}


	public View getTargetView() {
		return targetView;
		}


	public void setTargetView( View targetView ) {
		this.targetView = targetView;
		}
	
	}
