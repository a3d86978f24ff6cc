/*
 * Holds one report cell for XML serialization: a value plus background and foreground colours.
 * Colours come in as java.awt.Color and are kept only as the text that HtmlUtils.format produces.
 */
package com.cyteto.v20.report.brd;

import com.cyteto.v20.util.HtmlUtils;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.awt.Color;

@XStreamAlias( "Cell" )
public class BrdCell
{

    @XStreamAlias( "Value" )
    private BrdValue value;

    @XStreamAlias( "BGColor" )
    private String bgColor;

    @XStreamAlias( "FGColor" )
    private String fgColor;


    public void setValue( BrdValue value )
    {
        this.value = value;
    }


    public BrdValue getValue()
    {
        return value;
    }


    public String getBackgroundColor()
    {
        return bgColor;
    }


    /**
     * A null colour is ignored, so an earlier colour stays; a cell whose colour is never set keeps
     * a null colour field.
     */
    public void setBackgroundColor( Color bgColor )
    {
        if ( bgColor != null )
        {
            this.bgColor = HtmlUtils.format( bgColor );
        }
    }


    public String getForegroundColor()
    {
        return fgColor;
    }


    public void setForegroundColor( Color fgColor )
    {
        if ( fgColor != null )
        {
            this.fgColor = HtmlUtils.format( fgColor );
        }
    }

}
