/*
 * Collects a free-text admin command from the user and passes it to the application. perform
 * builds a document with one empty "Command" value and opens a SimpleInputDialog on it, passing
 * this object as the dialog's listener. When the dialog fires, actionPerformed reads the typed
 * command back from the dialog's document and calls performAdminCommand. The ajax and
 * confirmOnFrontend flags are per-instance settings with getters and setters only.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;

public class AdministrationCommandAction
	implements Action, ExtendedActionListener, ApplicationComponent
{
	
	private static final long serialVersionUID = 1L;

	private static final LocalizedString CAPTION =
		new LocalizedString( "System", "AdministrationCommand" );
	
	private static final String ICON = "properties";

	
	public AccessControlKey getAccessControlKey()
	{
		return StaticAccessKey.ALL_RIGHTS_KEY;
	}

	
	public LocalizedString getCaption()
	{
		return CAPTION;
	}

	
	public String getIcon()
	{
		return ICON;
	}

	
	public void perform( Application application )
	{
		Document data = new Document( application );
		// actionPerformed reads this same "Command" field back, so both names must match.
		data.addValue( "Command", "" );
		SimpleInputDialog dialog =
			new SimpleInputDialog(
				CAPTION.toString( application ), data, this );
		application.show( dialog );
	}
	
	
	public void actionPerformed(
			ActionEvent actionEvent )
	throws Exception
	{
		// The source is cast to View because perform registers this object as the dialog's
		// listener; any other event source would throw ClassCastException.
		View dialog =
			(View) actionEvent.getSource();
		Application application = dialog.getApplication();
		
		application.performAdminCommand(
			dialog.getDocument().stringValue( "Command" ) );
	}
	
	
	public String getGroup()
	{
		return null;
	}
	
	
	public String getName()
	{
		// Uses getMessage() rather than toString(application), so no Application is needed to get
		// the name.
		return CAPTION.getMessage();
	}
	
	
	/**
	 * Both flags start false; confirmOnFrontend gets the default for a field with no initializer.
	 */
	private boolean ajax = false;
	
	
	public boolean getAjax()
	{
		return ajax;
	}
	
	public void setAjax( boolean ajax )
	{
		this.ajax = ajax;
	}
	
	private boolean confirmOnFrontend;
	
	public boolean getConfirmOnFrontend()
	{
		return confirmOnFrontend;
	}
	
	public void setConfirmOnFrontend( boolean confirmOnFrontend )
	{
		this.confirmOnFrontend = confirmOnFrontend;
	}

}
