/*
 * Wraps a BufferedImage and its Graphics so that callers draw in memory through one object, then
 * take the finished picture with getImage. Every drawing method forwards to the Graphics of the
 * most recent createImage; until then both fields are null.
 */
package com.cyteto.v20.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

/**
 * Draws on an image in memory; createImage must be called before any drawing.
 */
public class ImageMaker {

  private BufferedImage image;
  private Graphics graphics;


  public void createImage( int width, int height ) {
    image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
    // Later calls all draw through this one Graphics, so color, font, stroke and clip persist
    // between calls until changed. Calling createImage again replaces both the image and the
    // graphics.
    graphics = image.getGraphics();
    // a new image starts white, not black
    graphics.setColor( Color.white );
    graphics.fillRect( 0, 0, width, height );
  }

  public BufferedImage getImage() {
    return image;
  }

  public Graphics getGraphics() {
    return graphics;
  }

  public void setColor( Color color ) {
    graphics.setColor( color );
  }

  public void setFont( Font font ) {
    graphics.setFont( font );
  }

  /** Only a Graphics2D takes a stroke; other graphics draw with their own. */
  public void setStroke( Stroke stroke ) {
    if ( graphics instanceof Graphics2D ) {
      ( (Graphics2D) graphics ).setStroke( stroke );
    }
  }

  public void setClip( int x, int y, int width, int height ) {
    graphics.setClip( x, y, width, height );
  }

  public void unsetClip() {
    // A null clip lets drawing reach the whole image again after setClip.
    graphics.setClip( null );
  }

  public void drawLine( int x1, int y1, int x2, int y2 ) {
    graphics.drawLine( x1, y1, x2, y2 );
  }

  public void drawRect( int x, int y, int width, int height ) {
    graphics.drawRect( x, y, width, height );
  }

  public void fillRect( int x, int y, int width, int height ) {
    graphics.fillRect( x, y, width, height );
  }

  public void fillPolygon( Polygon polygon ) {
    graphics.fillPolygon( polygon );
  }

  public void drawString( String text, int x, int y ) {
    graphics.drawString( text, x, y );
  }
}
