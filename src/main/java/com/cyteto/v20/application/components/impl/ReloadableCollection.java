package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.document.ValueList;

/**
 * List with a reload() hook. Reloading leaves the elements unchanged.
 *
 */

public class ReloadableCollection extends ValueList {

	private static final long serialVersionUID = 1;

	/**
	 * No-op, so a reload never changes the elements or their order.
	 */
	public void reload() {
	}

}
