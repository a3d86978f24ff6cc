package com.cyteto.v20.chart;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.gui.Colors;

import java.awt.Color;

/**
 * A fixed palette of 33 colors used for chart series.
 */
public class NiceColors implements ServerComponent, Colors {

  protected static Color[] colors = new Color[33];

  static {
    colors[0] = new Color( 141, 216, 122 );// gruen softer
    colors[1] = new Color( 235, 181, 141 );// orange soft
    colors[2] = new Color( 184, 162, 225 );// violett soft
    colors[3] = new Color( 241, 158, 213 );// rosa soft
    colors[4] = new Color( 231, 228, 143 );// gelb softest
    colors[5] = new Color( 123, 200, 225 );// blau soft
    colors[6] = new Color( 219, 83, 83 ); // rot soft
    colors[7] = new Color( 203, 117, 75 ); // braun soft
    colors[8] = new Color( 135, 138, 241 ); // blau
    colors[9] = new Color( 78, 176, 30 ); // gruen
    colors[10] = new Color( 243, 202, 58 ); // gelb
    colors[11] = new Color( 180, 5, 145 ); // violett
    colors[12] = new Color( 71, 91, 116 ); // graublau
    colors[13] = new Color( 255, 72, 72 ); // rot
    colors[14] = new Color( 157, 79, 79 ); // braun
    colors[15] = new Color( 61, 109, 239 ); //blau
    colors[16] = new Color( 57, 205, 50 ); // gruen
    colors[17] = new Color( 230, 230, 0 ); // gelb
    colors[18] = new Color( 250, 48, 209 ); //rosa
    colors[19] = new Color( 88, 112, 190 ); // blau
    colors[20] = new Color( 0, 168, 168 ); // gruentuerkis
    colors[21] = new Color( 140, 183, 94 ); // gruenlich
    colors[22] = new Color( 211, 1, 64 ); //blaurot
    colors[23] = new Color( 0, 0, 155 ); //dunkelblau
    colors[24] = new Color( 0, 102, 51 ); // dunkelgruen
    colors[25] = new Color( 206, 206, 0 ); // dunkelgelb
    colors[26] = new Color( 140, 0, 140 ); // dunkelviolett
    colors[27] = new Color( 244, 80, 0 ); //orangerot
    colors[28] = new Color( 94, 203, 255 ); // himmelblau
    colors[29] = new Color( 174, 255, 174 ); // gruen softest
    colors[30] = new Color( 253, 240, 153 ); // gelbgruen softest
    colors[31] = new Color( 255, 182, 147 ); // orangegelb softest
    colors[32] = new Color( 185, 185, 255 ); // blau softest
  }

  /**
   * Negative indexes are mirrored and every index wraps modulo 33. For example, -35 and 35 both
   * give colors[2]. Integer.MIN_VALUE stays negative after negation.
   */
  public static Color getColor( int i ) {
    if ( i < 0 ) {
      i = -i;
    }
    return colors[i % 33];
  }

  @Override
  public void reload() {
  }
}
