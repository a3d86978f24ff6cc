package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.ColorPicker;
import com.cyteto.v20.gui.cgi.InteractiveTag;
import com.cyteto.v20.gui.cgi.Request;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.velocity.engine.TemplateManager;

import java.util.Iterator;

import org.apache.velocity.VelocityContext;

/**
 * A input field, which also creates a color picker button
 * and thus can be used to pick an RGB color in the user GUI.
 */

public class ColorField extends Textfield implements InteractiveTag
{

	private String id;

	private ServletApplication application;

	private Document document;

	private int index;

	protected ImageButton colorPicker;

	/**
	 * Constructor.
	 *
	 * @param columns Number of columns (characters wide).
	 * @param name Name of the form tag.
	 * @param lockToDisable Lock the disable property?
	 * @param application Associated application.
	 * @param document Document used for accessing the RGB value
	 *   to be selected.
	 * @param index Document index used for accessing the RGB value
	 *   to be selected.
	 */
	public ColorField( int columns, String name, boolean lockToDisable,
		ServletApplication application, Document document, int index,
		String aboveCaption, TemplateManager templateManager, boolean isInGui4 )
	{
		super( columns, name, null, false, lockToDisable, aboveCaption, 0, application,
			templateManager, isInGui4, false );
		setTextAlign( RIGHT );

		this.application = application;
		this.document = document;
		this.index = index;

		// Registers with performing order 1.
		application.registerInteractiveTag( this, ServletApplication.LATE_PERFORMER );

		String imagePath = "images/";

		colorPicker = new ImageButton( "Id_" + id + ".ColorPicker",
			imagePath + "color_picker_b1_lightgray_16.gif" );
	}

	/**
	 * Override default behaviour.
	 */
	@Override
	protected String getValueForDisplay()
	{
		Value colorValue = new Value( value, Value.INTEGER );

		if( colorValue.isNull() )
		{
			return null;
		}
		else
		{
			// Pads with zeros and keeps the last six hex digits. For example, 255 becomes "0000ff"
			// and then "#0000FF", and 0x12345678 becomes "#345678"; higher bits are dropped.
			String displayValue = "000000" + Integer.toHexString( colorValue.intValue() );
			displayValue = displayValue.substring( displayValue.length() - 6 );
			return "#" + displayValue.toUpperCase();
		}
	}

	/**
	 * Displays the field.
	 */
	@Override
	public void show(
		GuiRuntime guiRuntime,
		VelocityContext parentContext,
		String viewName,
		boolean gui4 )
		throws GuiRuntimeException
	{
		// Re-registered on every render so that a color-picker click is handled on the next
		// request.
		application.addInteractiveTag( this );

		guiRuntime.getOut().print(
			"<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td valign=top>" );
		super.show( guiRuntime, parentContext, viewName, gui4 );

		guiRuntime.getOut().print(
			"</td><td> &nbsp; </td><td>" +
			"<table bgcolor=\"#5F5F5F\" cellspacing=\"1\" cellpadding=\"0\"><tr><td>"
			+ "<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"" );

		// The swatch shows the current colour, or white when no value is set.
		if( getValueForDisplay() != null )
		{
			guiRuntime.getOut().print( " bgcolor=\"" + getValueForDisplay() );
		}
		else
		{
			guiRuntime.getOut().print( " bgcolor=\"#FFFFFF" );
		}

		guiRuntime.getOut().println( "\" ><tr><td> &nbsp; &nbsp; &nbsp;" );

		colorPicker.show( guiRuntime, parentContext, null, gui4 );

		guiRuntime.getOut().print( "</td></tr></table></td></tr></table>" );

		guiRuntime.getOut().println( "</td></tr></table>" );

	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public void setId( String id )
	{
		this.id = id;
	}

	@Override
	public void handle( Request request )
	{
		// Checking, if this interactive tag has to react

		Iterator i = request.getParameterNames().iterator();

		while( i.hasNext() )
		{
			String name = (String) i.next();

			// Parameters without a dot after the three-character prefix cannot belong to a tag and
			// are skipped.
			if( name.indexOf( "." ) < 3 )
			{
				continue;
			}

			// Skips a three-character prefix such as "Id_" and takes the text up to the first dot
			// as the tag id. For example, "Id_42.ColorPicker" gives "42".
			String currentId = name.substring( 3, name.indexOf( "." ) );

			if( !currentId.equals( getId() ) )
			{
				continue;
			}

			name = name.substring( name.indexOf( "." ) + 1 );

			// Opens the picker for this document and index. The break ensures at most one picker
			// is opened per request.
			if( name.startsWith( "ColorPicker" ) )
			{
				application.show( new ColorPicker( application,
					document, index ) );
				break;
			}
		}

	}

}
