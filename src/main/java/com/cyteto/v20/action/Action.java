/*
 * Contract for a named, serializable action with icon, caption, access key, group and frontend
 * flags, carried out by perform against an Application.
 */
package com.cyteto.v20.action;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizeableObject;

import java.io.Serializable;

public interface Action extends Serializable {

	public String getName();

	public String getIcon();

	public LocalizeableObject getCaption();

	public AccessControlKey getAccessControlKey();

	/**
	 * ActionCallback calls this with the application of the view it was built with.
	 */
	public void perform( Application application );

	public String getGroup();

	public boolean getAjax();

	public boolean getConfirmOnFrontend();

}
