/*
 * A menu entry that also receives its application and an extra string parameter.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.application.Application;

public interface MenuPlugin extends MenuEntry {

	public void setApplication (Application application);
	public void setExtraParam (String extraParam);
	
}
