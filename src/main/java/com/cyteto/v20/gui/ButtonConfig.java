/*
 * Value holder for one button: localizable caption and tooltip, image name and action string. All
 * are set in the constructor and only read afterward through getters.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.locale.LocalizeableObject;

public class ButtonConfig {

	private LocalizeableObject caption;
	private LocalizeableObject tooltip;
	private String image;
	private String action;
	
	public ButtonConfig(LocalizeableObject caption, LocalizeableObject tooltip, String image, String action) {
		super();
		this.caption = caption;
		this.tooltip = tooltip;
		this.image = image;
		this.action = action;
	}

	public LocalizeableObject getCaption() {
		return caption;
	}

	public LocalizeableObject getTooltip() {
		return tooltip;
	}

	public String getImage() {
		return image;
	}

	public String getAction() {
		return action;
	}
	
	
	
}
