/*
 * Renders a named boolean checkbox either through a Velocity template, when both the instance and
 * the caller allow the newer GUI, or as hand-written HTML that can show a static image in place of
 * a disabled input. Each show first reports the name to the owning view tag. The checked state is
 * set from a Value or its string form.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.impl.ViewTag;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;
import com.cyteto.v20.webtest.Webtest;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 * Checkbox.
 */
public class Checkbox extends PaneImpl
{

	protected String name;

	protected boolean value;

	/**
	 * URL of image to display instead of a checked checkbox.
	 */
	protected String checkedImage;

	/**
	 * URL of image to display instead of an unchecked checkbox.
	 */
	protected String uncheckedImage;

	/**
	 * Set at construction; show uses the template only when this flag and the caller's gui4
	 * argument are both true.
	 */
	private boolean gui4;

	private TemplateManager templateManager;

	private ViewTag viewTag;

	private String aboveCaption;

	public Checkbox( String name, String checkedImage, String uncheckedImage,
		boolean gui4, TemplateManager templateManager, ViewTag viewTag,
		String aboveCaption )
	{
		this.name = name;
		this.checkedImage = checkedImage;
		this.uncheckedImage = uncheckedImage;
		this.gui4 = gui4;
		this.templateManager = templateManager;
		this.viewTag = viewTag;
		this.aboveCaption = aboveCaption;
	}

	/**
	 * Writes checkbox.
	 */
	@Override
	public void show(
		GuiRuntime guiRuntime,
		VelocityContext parentContext,
		String viewName,
		boolean gui4 )
		throws GuiRuntimeException
	{
		// Runs before either branch, so the view tag hears about every rendered checkbox,
		// including image-only ones.
		viewTag.checkboxDisplayed( name );

		if( this.gui4 && gui4 )
		{
			showGui4( guiRuntime, parentContext );
		}
		else
		{
			showGui3( guiRuntime, parentContext );
		}
	}

	public void showGui3(
		GuiRuntime guiRuntime,
		VelocityContext parentContext )
		throws GuiRuntimeException
	{
		// The condition reduces to disabled with a checkedImage set; then only an image for the
		// current state is written and no input, so the form carries no field for this name.
		if( !enabled && ( enabled || checkedImage != null ) )
		{
			if( value )
			{
				guiRuntime.getOut().print(
					"<IMG SRC=\"" + checkedImage + "\" BORDER=0 ALIGN=TOP >" );
			}
			else
			{
				guiRuntime.getOut().print(
					"<IMG SRC=\"" + uncheckedImage + "\" BORDER=0 ALIGN=TOP >" );
			}
		}
		else
		{
			if( J.notEmpty( aboveCaption ) )
			{
				guiRuntime.getOut().print( aboveCaption + "<br>" );
			}

			// A checked box submits the value 1 under name; an unchecked one submits nothing, as
			// HTML forms do.
			guiRuntime.getOut().print(
				"<INPUT NAME=\"" + name + "\" TYPE=CHECKBOX VALUE=1" );

			if( value )
			{
				guiRuntime.getOut().print( " CHECKED " );
			}

			if( extraHtmlTagAttributes != null )
			{
				guiRuntime.getOut().print(
					" " + extraHtmlTagAttributes );
			}

			guiRuntime.getOut().print( ">" );
		}
	}

	public void showGui4(
		GuiRuntime guiRuntime,
		VelocityContext parentContext )
		throws GuiRuntimeException
	{
		Template template =
			templateManager.get( "checkbox", guiRuntime.getGuiLevel() );

		// The template sees the checkbox itself as entity, besides the separate name, caption,
		// value and enabled entries.
		Map<String, Object> contextData = new HashMap<String, Object>();
		contextData.put( "entity", this );

		contextData.put( "name", name );
		contextData.put( "aboveCaption", aboveCaption );
		contextData.put( "value", value );
		contextData.put( "enabled", enabled );

		// Adds a test selector id only when Webtest.SELENIUM is on.
		if( Webtest.SELENIUM )
		{
			contextData.put( "seleniumId", Webtest.cssForField( name ) );
		}

		VelocityContext velocityContext = null;

		if( parentContext == null )
		{
			velocityContext = new VelocityContext( contextData );
		}
		else
		{
			// Chaining to the parent lets the template also read outer entries, while keys put
			// here take precedence.
			velocityContext = new VelocityContext( contextData, parentContext );
		}

		try
		{
			template.merge( velocityContext, guiRuntime.getOut() );
		}
		catch( Exception ex )
		{
			// Rendering failures are logged and replaced by a visible red notice instead of being
			// thrown to the caller.
			BsmLogger.logger.fatal( "Error while rendering GUI-entity.", ex );

			guiRuntime.getOut().println(
				"<span style=\"color:red\">Error while rendering GUI-entity.</span>" );
		}
	}

	/**
	 * Sets value from string representation. The string is parsed as a
	 * boolean {@link Value}.
	 *
	 * @param value Value to set (TRUE for checked).
	 */
	public void setValue( String value )
	{
		this.value = new Value( value ).booleanValue();
	}

	/**
	 * Sets value.
	 *
	 * @param value Value to set (TRUE for checked).
	 */
	public void setValue( Value value )
	{
		this.value = value.booleanValue();
	}

	public boolean getValue()
	{
		return value;
	}
}
