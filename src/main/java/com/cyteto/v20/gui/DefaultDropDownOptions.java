/*
 * Drop-down options bound to a parent view and a relative position, adding a public getter for the
 * application field inherited from DropDownOptions.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;

public class DefaultDropDownOptions extends DropDownOptions {

	public DefaultDropDownOptions(View parentView, String relativeTo) {
		super(parentView, relativeTo);
	}

	public Application getApplication() {
		return application;
	}

}
