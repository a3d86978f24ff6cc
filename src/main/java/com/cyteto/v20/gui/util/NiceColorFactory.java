package com.cyteto.v20.gui.util;

import java.awt.Color;

/**
 * Creates a given number of "nice" colors to be used as background and
 * foreground colors.
 * 
 */
public class NiceColorFactory {


  /**
   * One color per requested count, hues spread evenly from 0 up to, but not including, 1.
   */
  private Color[]   colors;


  public NiceColorFactory( Double brightness, Integer count ) {
    this( brightness.doubleValue(), count.intValue() );
  }

  public NiceColorFactory( double brightness, int count ) {

    this.colors = new Color[ count ];

    // brightness is mapped onto a 0..29 scale, e.g. 0.9 gives y 3 and yInv 26, which falls in the
    // last band with b 1.0 and s about 0.33.
    int y = (int) (30 * (1.0 - brightness));
    int yInv = 29 - y;

    float b, s;

    // Three bands of ten steps: low yInv fades brightness down, the middle band raises brightness
    // and saturation together, the top keeps full brightness and lowers saturation.
    if( yInv < 10 ) {
      b = 1.0f - yInv / 9.0f;
      s = yInv / 9.0f;
    } else if( (yInv >= 10) && (yInv < 20) ) {
      b = (yInv - 10) / 9.0f;
      s = (yInv - 10) / 9.0f;
    } else {
      b = 1.0f;
      s = 1.0f - (yInv - 20) / 9.0f;
    }

    for( int x = 0; x < count; x++ ) {
      // Dividing by count spreads the hues evenly around the circle without reaching 1, which HSB
      // treats as the same red as 0.
      float h = (float) x / count;
      colors[ x ] = new Color( Color.HSBtoRGB( h, s, b ) );
    }

  }


  public Color get( int key ) {
    // Any int key maps onto the palette; Math.abs(Integer.MIN_VALUE) stays negative, so that key
    // gives a negative index.
    return colors[ Math.abs( key ) % colors.length ];
  }


}
