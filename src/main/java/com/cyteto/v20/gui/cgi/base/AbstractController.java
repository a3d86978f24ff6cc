package com.cyteto.v20.gui.cgi.base;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.gui.cgi.Controller;
import com.cyteto.v20.gui.cgi.ExtendedInteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.RequestToMethodMapper;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.cgi.util.RequestToMethodMapperImpl;

import java.lang.reflect.InvocationTargetException;

/**
 * Abstract implementation of the {@link Controller} interface.
 */
abstract public class AbstractController implements Controller,
	ExtendedInteractiveTag
{

	/**
	 * Shared by all controllers. Looked up from the server on the first call to exists() and kept
	 * for the life of the class.
	 */
	private static WebAppImages webAppImages;

	/**
	 * The application of the tag controller.
	 */
	protected WebBasedApplication application;

	/**
	 * The id of the tag controller.
	 */
	private String tagId;

	/**
	 * The mapper for actions.
	 */
	private RequestToMethodMapper actionMapper =
		new RequestToMethodMapperImpl( this, "act.", "act" );

	/**
	 * The mapper for value-property setters. Checks URL parameter for value
	 * components and sets these components into the particular properties of
	 * this controller.
	 */
	private RequestToMethodMapper valueMapper =
		new RequestToMethodMapperImpl( this, "val.", "set" );

	/**
	 * Constructor setting application.
	 */
	public AbstractController( WebBasedApplication application,
		byte performingOrder )
	{
		this.application = application;

		// Only servlet applications collect interactive tags. Any other application is only
		// stored, so handle() is never called for it.
		if( application instanceof ServletApplication )
		{
			((ServletApplication) application).registerInteractiveTag(
				this, performingOrder );
		}
	}

	/**
	 * Creates a form-field name out of a general name.
	 */
	@Override
	public String createField( String name )
	{
		// Builds "Id_<tag id>.val.<name>", the prefix the value mapper reads. For example, id "7"
		// and name "title" give "Id_7.val.title".
		return "Id_" + getId() + ".val." + name;
	}

	/**
	 * Creates an action href out of a general name.
	 */
	@Override
	public String createHrefAction( String name )
	{
		// Uses the same "Id_<id>.act.<name>" name as createInputAction, sent as a query parameter
		// with value 0 so the action mapper sees it on the next request.
		return application.rewrite(
			((ServletApplication) application).getServletURL() +
			"?Id_" + getId() + ".act." + name + "=0" );
	}

	@Override
	public String createImage( String image )
	{
		// Returns null when the image file is missing or the application is not a servlet
		// application.
		if( exists( image ) &&
			application instanceof ServletApplication )
		{
			return ((ServletApplication) application).getImageAlias() + image;
		}
		else
		{
			return null;
		}
	}

	@Override
	public String createImage( String image, String defaultImage )
	{
		// Falls back to defaultImage, which may itself give null if that file is missing too.
		String createImage = createImage( image );
		if( createImage == null )
		{
			return createImage( defaultImage );
		}
		else
		{
			return createImage;
		}
	}

	/**
	 * Checks whether a particular image exists with the web application.
	 *
	 * @param image Image name.
	 */
	public static boolean exists( String image )
	{
		// The first call needs the server to be running with a WebAppImages component.
		if( webAppImages == null )
		{
			webAppImages =
				Server.getServer().getComponentOfType(
					WebAppImages.class );
		}

		return webAppImages.exists( image );
	}

	/**
	 * Creates an action name out of a general name.
	 */
	@Override
	public String createInputAction( String name )
	{
		return "Id_" + getId() + ".act." + name;
	}

	public WebBasedApplication getApplication()
	{
		return application;
	}

	/**
	 * Returns the tag-ID of the controller.
	 */
	@Override
	public String getId()
	{
		return tagId;
	}

	@Override
	public void handle( Request request )
	{
		try
		{
			actionMapper.handle( request,
				application.currentTransaction().transactionTrace );
		}
		catch( InvocationTargetException ex )
		{
			application.log( ex );
		}
	}

	/**
	 * Template method. Gets called after the actions are called.
	 */
	@Override
	public void postHandle( Request request )
	{
		try
		{
			actionMapper.postHandle( request,
				application.currentTransaction().transactionTrace );
		}
		catch( InvocationTargetException ex )
		{
			application.log( ex );
		}
	}

	abstract public void preHandle();

	/**
	 * Does the value mapping and the handling of this controller.
	 */
	@Override
	public void preHandle( Request request )
	{
		// The order is the subclass hook first, then the value setters, then the action preHandle,
		// so actions see the values from this request. Each step logs its own failure, so a
		// failing setter does not stop the action phase.
		preHandle();

		try
		{
			// Value setters run without a transaction trace.
			valueMapper.handle( request, null );
		}
		catch( InvocationTargetException ex )
		{
			application.log( ex );
		}

		try
		{
			actionMapper.preHandle( request,
				application.currentTransaction().transactionTrace );
		}
		catch( InvocationTargetException ex )
		{
			application.log( ex );
		}
	}

	public void setApplication( ServletApplication application )
	{
		this.application = application;
	}

	@Override
	public void setId( String id )
	{
		tagId = id;
	}
}
