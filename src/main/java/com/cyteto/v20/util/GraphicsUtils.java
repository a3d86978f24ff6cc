/*
 * Static AWT helpers: fitting a font to a pixel height, writing an image as JPEG through Jimi,
 * building a striped tiled paint, and reading font metrics from the default toolkit. When memory
 * runs out while the source image is set, saveJpg writes a small message image instead. Jimi
 * failures are logged and rethrown as IOException.
 */
package com.cyteto.v20.util;

import com.cyteto.v20.chart.ImageMaker;
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.IOException;

import org.apache.log4j.Logger;

public class GraphicsUtils
{
  private static Logger logger = Logger.getLogger( "bsm.graphics" );


  /**
   * Searches the largest font of the given name and style, starting at the given
   * size and going down, whose height is not greater than size. Returns null if
   * none fits.
   */
  public static FontMetrics findFont( String name, int size, int style )
  {
    Font font = new Font( name, style, size );
    int foundSize = size;

    // Each pass measures a font one point smaller but keeps comparing against the original size.
    // For size 12 with a height of 14 at 12 points, sizes 11, 10 and so on are tried until a
    // height of 12 or less is found.
    while( foundSize > 0 )
    {
      FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics( font );
      if( fontMetrics.getHeight() <= size )
        return fontMetrics;

      foundSize--;
      font = new Font( font.getName(), style, foundSize );
    }

    return null;
  }


  public static void saveJpg( Image image, String filename ) throws IOException
  {
    try
    {
      JimiWriter jimiWriter = Jimi.createTypedJimiWriter( "image/jpeg" );
      JPGOptions jpgOptions = new JPGOptions();
      // Quality 100 is the highest JPEG setting.
      jpgOptions.setQuality( 100 );
      jimiWriter.setOptions( jpgOptions );

      try
      {
        // Only an OutOfMemoryError from setSource is caught; the replacement is a 500 by 40 image
        // whose message states the original size.
        jimiWriter.setSource( image );
      }
      catch( OutOfMemoryError mex )
      {
        // heapspace reicht evtl. nicht mehr so ganz!

        ImageMaker imageMaker = new ImageMaker();
        imageMaker.createImage( 500, 40 );
        imageMaker.setColor( Color.black );

        // Returning false asks for no further updates, so the width and height read below are -1
        // if they are not yet known.
        ImageObserver imageObserver = new ImageObserver()
        {
          public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height )
          {
            return false;
          }
        };

        int width = image.getWidth( imageObserver );
        int height = image.getHeight( imageObserver );
        
        String message = "Not enough memory to create image of size: " + width + " x " + height;

        imageMaker.drawString( message, 20, 30 );

        image = imageMaker.getImage();
        jimiWriter.setSource( image );
      }

      jimiWriter.putImage( filename );
    }
    catch( JimiException ex )
    {
      logger.error( "Error creating jpg image", ex );
      // The logger gets the full exception, while the IOException carries only its message.
      throw new IOException( "Error creating jpg image, reason:" + ex.getMessage() );
    }
  }

  

  /**
   * @param background If null, the paint has no background color.
   */
  
  public static Paint createStripedPaint( Color background, Color stripes )
  {
    // A 3 by 3 tile with the stripe colour on its diagonal, which TexturePaint repeats into
    // diagonal lines every third pixel.
    BufferedImage image = new BufferedImage( 3, 3, BufferedImage.TYPE_INT_ARGB );
    Graphics2D big = image.createGraphics();

    // With the SRC rule and alpha 0 the fill writes fully transparent pixels, which gives the
    // see-through background when background is null.
    big.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC, background != null ? 1f : 0f ) );
    big.setColor( background );
    big.fillRect( 0, 0, 3, 3 );
    
    // Alpha goes back to full so the stripe pixels replace the background.
    big.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC, 1f ) );
    big.setColor( stripes );
    big.fillRect( 0, 0, 1, 1 );
    big.fillRect( 1, 1, 1, 1 );
    big.fillRect( 2, 2, 1, 1 );
      
    Rectangle r = new Rectangle( 0, 0, 3, 3 );
    return new TexturePaint( image, r );    
  }
  
  
  public static FontMetrics getFontMetrics( Font font )
  {
    return Toolkit.getDefaultToolkit().getFontMetrics( font );
  }
}
