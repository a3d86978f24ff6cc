/*
 * Renders a named submit control either as a plain HTML submit input or, when showAsText is set,
 * as a styled hyperlink that calls the page's submitNow script with the button's name. The text
 * styling flags and foreground color apply only to the link form; extra tag attributes from
 * PaneImpl are appended in both forms.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.util.HtmlUtils;

import java.awt.Color;
import java.io.PrintWriter;

import org.apache.velocity.VelocityContext;

/**
 * A submit button.
 */
public class Button extends PaneImpl
{

	private String caption;

	private String name;

	public Button( String caption, String name )
	{
		this.caption = caption;
		this.name = name;
	}

	/**
	 * Writes the button.
	 */
	@Override
	public void show(
		GuiRuntime guiRuntime,
		VelocityContext parentContext,
		String viewName,
		boolean gui4 )
		throws GuiRuntimeException
	{
		PrintWriter out = guiRuntime.getOut();

		// Link form: the parent context must hold a VisualConfig under visualConfig, whose
		// selected color becomes the hover background, cleared again on mouse out.
		if( showAsText )
		{
			out.print( "<span" );

			VisualConfig visualConfig =
				(VisualConfig) parentContext.get( "visualConfig" );

			out.print( " onMouseOver=\"this.style.backgroundColor='" +
				HtmlUtils.format( visualConfig.getSelectedColor() ) + "'\"" );
			out.print( " onMouseOut=\"this.style.backgroundColor=''\"" );

			out.print( ">" );

			// Calls the page-level submitNow function with the button's name inside a
			// single-quoted string.
			out.print( "<a href=\"javascript:submitNow('" + name + "')\"" );

			if( extraHtmlTagAttributes != null )
			{
				out.print( " " + extraHtmlTagAttributes );
			}

			// The style attribute is always written, empty when no flag or color is set; with both
			// underline and strikethrough on, two text-decoration declarations are written and CSS
			// applies the later one, line-through.
			out.print( " style=\"" );

			if( foregroundColor != null )
			{
				out.print(
					"color:#" + Value.toHex( foregroundColor ) + ";" );
			}

			if( bold )
			{
				out.print( "font-weight:bold;" );
			}

			if( italic )
			{
				out.print( "font-style:italic;" );
			}

			if( underline )
			{
				out.print( "text-decoration:underline;" );
			}

			if( strikethrough )
			{
				out.print( "text-decoration:line-through;" );
			}

			out.print( "\"" );

			out.print( " >" );

			out.print( caption );

			out.print( "</a>" );

			out.print( "</span>" );
		}
		else
		{
			// Plain form: the caption becomes the button label and the name the key of the
			// submitted parameter.
			out.print( "<input type=submit name=\"" +
				name + "\" value=\"" + caption + "\"" );

			if( extraHtmlTagAttributes != null )
			{
				out.print( " " + extraHtmlTagAttributes );
			}

			out.println( ">" );
		}
	}

	/**
	 * Returns the caption of the button.
	 */
	public String getCaption()
	{
		return caption;
	}

	public void setCaption( String caption )
	{
		this.caption = caption;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	private Color backgroundColor;
	private Color foregroundColor;
	protected boolean italic = false;
	protected boolean underline = false;

	public boolean getHideButtonFeatures()
	{
		return false;
	}

	public void setHideButtonFeatures( boolean hideButtonFeatures )
	{
	}

	public Color getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setBackgroundColor( Color backgroundColor )
	{
		this.backgroundColor = backgroundColor;
	}

	public Color getForegroundColor()
	{
		return foregroundColor;
	}

	public void setForegroundColor( Color foregroundColor )
	{
		this.foregroundColor = foregroundColor;
	}

	/**
	 * Selects the rendering branch in show; false, the default, gives a plain submit input.
	 */
	private boolean showAsText = false;
	private boolean bold = false;

	public boolean getShowAsText()
	{
		return showAsText;
	}

	public void setShowAsText( boolean showAsText )
	{
		this.showAsText = showAsText;
	}

	public void setBold( boolean bold )
	{
		this.bold = bold;
	}

	private boolean strikethrough = false;

	public boolean getStrikethrough()
	{
		return strikethrough;
	}

	public void setStrikethrough( boolean strikethrough )
	{
		this.strikethrough = strikethrough;
	}

	public void setUnderline( boolean newUnderline )
	{
		underline = newUnderline;
	}

	public boolean getUnderline()
	{
		return underline;
	}

	public void setItalic( boolean newItalic )
	{
		italic = newItalic;
	}

	public boolean getItalic()
	{
		return italic;
	}
}
