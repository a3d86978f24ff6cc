/*
 * Renders a form image button. When enabled it is an INPUT of type IMAGE that submits under its
 * name, carries the extra tag attributes and highlights on mouse-over. When disabled, the same
 * picture is shown as a plain IMG with no name, hover or extra attributes, so it cannot submit
 * anything. Size is looked up from the server whenever the image is set, and alignment uses the
 * constants of Image.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.util.HtmlUtils;

import org.apache.velocity.VelocityContext;

public class ImageButton extends PaneImpl {
  
  protected String name;
  protected String image;
  protected byte alignment = Image.TOP;
  protected String alternativeText;
  /**
   * Pixel size from the image lookup; 0 omits WIDTH or HEIGHT.
   */
  protected int w;
  protected int h;
  
  
  public ImageButton( String name, String image ) {
    this.name = name;
    setImage( image );
  }
  

  public void setName( String name ) {
    this.name = name;
  }

  
  public void setAlternativeText( String newAlternativeText ) {
    alternativeText = newAlternativeText;
  }

  
  public void setAlignment( byte alignment ) {
    this.alignment = alignment;
  }
  

  /**
   * Parses the "width:height" string from Server.getImageSize, so "32:20" gives w 32 and h 20, and
   * null gives 0 for both.
   */
  public void setImage( String image ) {
    this.image = image;
    
    String size = Server.getImageSize( image );
    
    if( size != null ) {
      int sep = size.indexOf( ':' );
      w = Integer.parseInt( size.substring( 0, sep ) );
      h = Integer.parseInt( size.substring( sep + 1 ) );
    }
    else {
      w = 0;
      h = 0;
    }
  }
  

  @Override
  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws GuiRuntimeException {
    
    // Each attribute is printed straight to the runtime's output in turn, so the order of these
    // calls is the order of attributes in the tag.
    if( enabled ) {
      guiRuntime.getOut().print( "<INPUT class=\"gui4button\" TYPE=IMAGE SRC=\"" + HtmlUtils.format( image ) + "\" BORDER=0" );

      // Written as raw markup without escaping, so the string must already be valid attribute
      // text.
      if( extraHtmlTagAttributes != null )
        guiRuntime.getOut().print( " " + extraHtmlTagAttributes );

      if( w > 0 )
        guiRuntime.getOut().print( " WIDTH=" + w );

      if( h > 0 )
        guiRuntime.getOut().print( " HEIGHT=" + h );

      if( alignment == Image.TOP )
        guiRuntime.getOut().print( " ALIGN=TOP" );

      if( alignment == Image.CENTER )
        guiRuntime.getOut().print( " ALIGN=MIDDLE" );

      if( alignment == Image.BOTTOM )
        guiRuntime.getOut().print( " ALIGN=BOTTOM" );

      if( alternativeText != null )
        guiRuntime.getOut().print( " ALT=\"" + HtmlUtils.format( alternativeText ) + "\"" );

      if( alternativeText != null )
        guiRuntime.getOut().print( " TITLE=\"" + HtmlUtils.format( alternativeText ) + "\"" );

      // A browser submits an image input as name.x and name.y with the click position, so this
      // name is what the form handler receives.
      guiRuntime.getOut().print( " NAME=\"" + HtmlUtils.format( name ) + "\"" );

      // Requires a VisualConfig under "visualConfig" in the parent context.
      VisualConfig visualConfig = (VisualConfig)parentContext.get( "visualConfig" );
      guiRuntime.getOut().print( " onMouseOver=\"this.style.backgroundColor='" + HtmlUtils.format( visualConfig.getSelectedColor(  ) ) + "'\"" );
      guiRuntime.getOut().print( " onMouseOut=\"this.style.backgroundColor=''\"" );
      
      guiRuntime.getOut().print( " >" );

      
    }
    else {
      // The disabled form keeps the size, alignment and ALT/TITLE but has no NAME, so nothing is
      // submitted for it.
      guiRuntime.getOut().print( "<IMG class=\"gui4button\" SRC=\"" + HtmlUtils.format( image ) + "\" BORDER=0" );

      if( w > 0 )
        guiRuntime.getOut().print( " WIDTH=" + w );

      if( h > 0 )
        guiRuntime.getOut().print( " HEIGHT=" + h );

      if( alignment == Image.TOP )
        guiRuntime.getOut().print( " ALIGN=TOP" );

      if( alignment == Image.CENTER )
        guiRuntime.getOut().print( " ALIGN=MIDDLE" );

      if( alignment == Image.BOTTOM )
        guiRuntime.getOut().print( " ALIGN=BOTTOM" );

      if( alternativeText != null )
        guiRuntime.getOut().print( " ALT=\"" + HtmlUtils.format( alternativeText ) + "\"" );

      if( alternativeText != null )
        guiRuntime.getOut().print( " TITLE=\"" + HtmlUtils.format( alternativeText ) + "\"" );

      guiRuntime.getOut().print( " >" + "</IMG>" );
    }
    
  }


  public String getName() {
    return name;
  }

  
  public String getImage() {
    return image;
  }

}
