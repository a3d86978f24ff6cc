/*
 * A mutable width-and-height pair that parses from and prints as "WxH" text.
 */
package com.cyteto.v20.gui;

import com.cyteto.v20.util.StringUtils;

public class Dimension {

  public int x, y;

  public Dimension(int x, int y) {
    this.x=x;
    this.y=y;
  }

  /**
   * Splits on the first "x" and trims each side, so " 800 x 600 " gives x=800 and y=600; a
   * non-numeric part makes Integer.parseInt throw NumberFormatException.
   */
  public Dimension(String value) {
    String sa = StringUtils.beforeFirst(value, "x");
    String sb = StringUtils.afterFirst(value, "x");
    x = Integer.parseInt(sa.trim());
    y = Integer.parseInt(sb.trim());
  }

  public String toString() {
    return x+"x"+y;
  }

}
