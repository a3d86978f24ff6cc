/*
 * Adds button settings to a label's caption, image and font: the name of the view action it fires,
 * whether it is drawn as text, and whether it takes the focus.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

/**
 * Button component with type code 2; onAction is the view action it triggers.
 */
public class ButtonComponent extends LabelComponent implements FocusableComponent {


	private String onAction;
	private boolean showButtonAsText = false;
	private boolean focus = false;


	public ButtonComponent( String name, Geometry geometry ) {
		// Passes the BUTTON type code instead of LABEL, through the protected LabelComponent
		// constructor.
		super( BUTTON, name, geometry );
	}


	public String getOnAction() {
		return onAction;
	}


	public void setOnAction( String onAction ) {
		this.onAction = onAction;
	}


	public boolean getShowButtonAsText() {
		return showButtonAsText;
	}


	public void setShowButtonAsText( boolean showButtonAsText ) {
		this.showButtonAsText = showButtonAsText;
	}


	@Override
	public boolean getFocus() {
		return focus;
	}


	@Override
	public void setFocus( boolean focus ) {
		this.focus = focus;
	}

}
