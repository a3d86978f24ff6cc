package com.cyteto.v20.gui.cgi.base;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.Tag;
import com.cyteto.v20.gui.cgi.html.PaneImpl;
import com.cyteto.v20.gui.cgi.impl.ViewDialogTag;

import org.apache.velocity.VelocityContext;

/**
 * Convenience implementation of the {@link Tag} interface.
 */
abstract public class AbstractTag extends PaneImpl implements Tag
{
	/**
	 * The web application.
	 */
	protected WebBasedApplication application;

	/**
	 * The view the tag should display.
	 */
	protected View view;

	/**
	 * ViewDialog to display (optional).
	 */
	private ViewDialog viewDialog;

	/**
	 * Constructor setting the web application.
	 */
	public AbstractTag( WebBasedApplication application, View view )
	{
		this.application = application;
		this.view = view;
	}

	public WebBasedApplication getApplication()
	{
		return application;
	}

	public void setApplication( ServletApplication application )
	{
		this.application = application;
	}

	public View getView()
	{
		return view;
	}

	public void setView( View view )
	{
		this.view = view;
	}

	/**
	 * Template method for getting the controller for the tag.
	 */
	abstract public Controller getController();

	/**
	 * Sets a ViewDialog to display.
	 *
	 * @param viewDialog View-dialog to display.
	 */
	public void showDialog( ViewDialog viewDialog )
	{
		this.viewDialog = viewDialog;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.cyteto.v20.gui.cgi.html.PaneImpl#show(com.cyteto.bsm.webgui.runtime.GuiRuntime,
	 * org.apache.velocity.VelocityContext, java.lang.String, boolean)
	 */
	@Override
	public void show(
		GuiRuntime guiRuntime,
		VelocityContext parentContext,
		String viewName,
		boolean gui4 )
		throws GuiRuntimeException
	{
		// show() requires the application to be a ServletApplication. The controller is registered
		// on every render so that its actions are handled on the following request.
		ServletApplication application = (ServletApplication) this.application;
		application.addInteractiveTag( getController() );

		// A pending dialog is rendered above the pane and separated from it by a paragraph tag.
		if( viewDialog != null )
		{
			ViewDialogTag viewDialogTag =
				new ViewDialogTag( application, viewDialog, getController() );

			// The dialog tag is shown without a view name.
			viewDialogTag.show( guiRuntime, parentContext, null, gui4 );
			guiRuntime.getOut().println( "<P>" );

			// Cleared so the dialog appears only on this render and not on later ones.
			viewDialog = null;
		}

		super.show( guiRuntime, parentContext, viewName, gui4 );
	}
}
