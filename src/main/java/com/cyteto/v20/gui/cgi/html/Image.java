/*
 * Renders an image as an IMG tag, optionally wrapped in a link whose span highlights on
 * mouse-over. Its size is looked up from the server when the image is set and can be overridden
 * afterwards. Its href goes through the URLRewriter given to rewriteURLs unless setNoRewrite(true)
 * was called. show builds markup in a buffer but has to write it out before showAttributes, which
 * prints straight to the runtime's output.
 */
package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.util.HtmlUtils;

import org.apache.velocity.VelocityContext;

public class Image extends PaneImpl {
  
  protected String image;
  protected String href;
  protected String target;
  /**
   * Pixel width and height; 0 leaves the attribute out of the tag.
   */
  protected int w;
  protected int h;
  protected String alternativeText;
  protected byte alignment = TOP;
  protected URLRewriter rewriter;
  protected boolean noRewrite = false;
  
  
  public Image( String newImage ) {
    setImage( newImage );
  }
  
  
  public Image( String newImage, String newHref ) {
    setImage( newImage );
    href = newHref;
  }

  
  /**
   * Server.getImageSize gives "width:height", so "16:24" sets w to 16 and h to 24, and null sets
   * both to 0. Calling this after setWidth or setHeight overwrites them, so set a size afterwards.
   */
  public void setImage( String newImage ) {
    image = newImage;

    String size = Server.getImageSize( image );
    
    if( size != null ) {
      int sep = size.indexOf( ':' );
      w = Integer.parseInt( size.substring( 0, sep ) );
      h = Integer.parseInt( size.substring( sep + 1 ) );
    } else {
      w = 0;
      h = 0;
    }
  }
  
  
  public String getImage(  ) {
    return image;
  }
  
  
  public String getHref(  ) {
    return href;
  }
  
  
  public void setWidth( int width ) {
    w = width;
  }
  
  
  public void setHeight( int height ) {
    h = height;
  }

  
  public void setAlternativeText( String newAlternativeText ) {
    alternativeText = newAlternativeText;
  }

  
  public void setHref( String href ) {
	  this.href = href;
  }

  
  public void setTarget( String target ) {
    this.target = target;
  }

  
  /**
   * Values for setAlignment; CENTER is written as ALIGN=MIDDLE, and any other byte writes no ALIGN
   * at all.
   */
  public static final byte TOP = 0;
  public static final byte CENTER = 1;
  public static final byte BOTTOM = 2;

  public void setAlignment( byte alignment ) {
    this.alignment = alignment;
  }
  
  
  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 ) throws GuiRuntimeException {
	  if( !visible )
		  return;
	  
	  StringBuffer html = new StringBuffer(  );

    if( href != null ) {
      html.append( "<span" );
      
      // Whenever href is set, the parent context must hold a VisualConfig under "visualConfig";
      // its selected color becomes the hover background, and moving the mouse away clears it.
      VisualConfig visualConfig = (VisualConfig)parentContext.get( "visualConfig" );
      html.append( " onMouseOver=\"this.style.backgroundColor='" + HtmlUtils.format( visualConfig.getSelectedColor(  ) ) + "'\"" );
      html.append( " onMouseOut=\"this.style.backgroundColor=''\"" );

      html.append( ">" );
      
      html.append( "<A HREF=\"" );
      
      if( rewriter != null && !noRewrite )
        html.append( HtmlUtils.format( rewriter.rewrite( href ) ) );
      else
        html.append( HtmlUtils.format( href ) );

      html.append( "\"" );

      if( target != null )
        html.append( " target=\"" + HtmlUtils.format( target ) + "\"" );

      html.append( ">" );
    }

    html.append( "<IMG SRC=\"" + HtmlUtils.format( image ) + "\" BORDER=0" );

    // attributes go directly to the output, so write what was buffered so far first
    guiRuntime.getOut().print( html.toString() );
    // Clearing the buffer keeps the part already written from being printed again at the end.
    html.setLength( 0 );
    showAttributes( guiRuntime );

    if( w > 0 )
      html.append( " WIDTH=" + w );

    if( h > 0 )
      html.append( " HEIGHT=" + h );

    if( alignment == TOP )
      html.append( " ALIGN=TOP" );

    if( alignment == CENTER )
      html.append( " ALIGN=MIDDLE" );

    if( alignment == BOTTOM )
      html.append( " ALIGN=BOTTOM" );

    // The same text is written as ALT and as TITLE, so it also shows as a tooltip.
    if( alternativeText != null )
      html.append( " ALT=\"" + HtmlUtils.format( alternativeText ) + "\"" );

    if( alternativeText != null )
      html.append( " TITLE=\"" + HtmlUtils.format( alternativeText ) + "\"" );

    html.append( ">" );

    // Closes the link and span only when they were opened above.
    if( href != null )
      html.append( "</A></span>" );
    
	  guiRuntime.getOut().println( html.toString() );
  }


  /**
   * Only stores the rewriter; it is applied to href on the next show.
   */
  public void rewriteURLs( URLRewriter rewriter ) {
    this.rewriter = rewriter;
  }

  
  public void setNoRewrite( boolean noRewrite ) {
    this.noRewrite = noRewrite;
  }
}
