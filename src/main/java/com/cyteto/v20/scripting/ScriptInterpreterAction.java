/*
 * Action that opens the application's script interpreter window when performed. It has a fixed
 * caption, icon and name, no group, and requires the all-rights access key. The ajax and front-end
 * confirmation flags are plain settings that start out false.
 */
package com.cyteto.v20.scripting;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.locale.LocalizedString;

public class ScriptInterpreterAction implements Action, ApplicationComponent {

	private static final LocalizedString CAPTION = new LocalizedString( "System", "Script interpreter" );

	private static final String ICON = "editmode";

	@Override
	public AccessControlKey getAccessControlKey() {
		return StaticAccessKey.ALL_RIGHTS_KEY;
	}

	@Override
	public LocalizedString getCaption() {
		return CAPTION;
	}

	@Override
	public String getIcon() {
		return ICON;
	}

	@Override
	public void perform( Application application ) {
		application.getInterpreter().runWindow();
	}

	@Override
	public String getGroup() {
		return null;
	}

	@Override
	public String getName() {
		return "ScriptInterpreter";
	}

	private boolean ajax = false;

	@Override
	public boolean getAjax() {
		return ajax;
	}

	public void setAjax( boolean ajax ) {
		this.ajax = ajax;
	}

	/**
	 * Left at the Java default of false until setConfirmOnFrontend is called.
	 */
	private boolean confirmOnFrontend;

	@Override
	public boolean getConfirmOnFrontend() {
		return confirmOnFrontend;
	}

	public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
		this.confirmOnFrontend = confirmOnFrontend;
	}

}
