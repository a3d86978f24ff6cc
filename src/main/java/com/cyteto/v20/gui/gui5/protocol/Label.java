/*
 * Describes a text cell whose inline CSS is rebuilt after every style setter, from its bold, color
 * and width parts in that order.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.pojo.Exclude;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.util.HtmlUtils;

import java.awt.Color;
import java.util.List;

public class Label implements CellElement
{


  @FieldName("v")
	public String caption;

	public String fieldStyle;
	
	public String fieldCls;

	@Exclude
	private String boldStyle;
	
	/**
	 * Starts empty and only grows: each setColor or setBackgroundColor call appends a declaration,
	 * so repeated calls leave several of them in the style.
	 */
	@Exclude
	private String colorStyle = "";
	
	@Exclude
	private String widthStyle;

	public Integer rowspan;
	
	public Integer colspan;
	
	public String iconUrl;
	
	public List< Action > actions;
	
	
	public void setBold( boolean bold )
	{
		if ( bold )
		{
			boldStyle = "font-weight: bold;";
		}
		else
		{
			boldStyle = null;
		}
		makeFieldStyle();
	}
	
	
	public void setColor( Color color )
	{
		colorStyle += "color: " + HtmlUtils.format( color ) + ";";
		makeFieldStyle();
	}
	
	
	public void setBackgroundColor( Color color )
	{
		colorStyle += "background-color: " + HtmlUtils.format( color ) + ";";
		makeFieldStyle();
	}
	
	
	public void setWidth( String cssWidth )
	{
	  if ( J.isNull( cssWidth ) )
	  {
	    widthStyle = null;
	  }
	  else
	  {
	    widthStyle = "width: " + cssWidth + ";";
	  }
	  makeFieldStyle();
	}
	
	
	/**
	 * For example, bold plus a width of 10em gives font-weight: bold;width: 10em;.
	 */
	private void makeFieldStyle()
	{
		fieldStyle = ( boldStyle == null ? "" : boldStyle )
  		           + ( colorStyle == null ? "" : colorStyle )
  		           + ( widthStyle == null ? "" : widthStyle );
	}
	
	
	@Override
  public void setRowspan( int rowspan )
	{
		this.rowspan = rowspan;
	}
	
	
	@Override
  public void setColspan( int colspan )
	{
		this.colspan = colspan;
	}
	

}
