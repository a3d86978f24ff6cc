/*
 * Pairs each of the four cell sides with a template syntax token and the UNO cell property name
 * for that side's border.
 */
package com.cyteto.v20.openoffice.templating;

public enum CellBorder {
  TOP("TOP_BORDER","TopBorder"),
  BOTTOM("BOTTOM_BORDER","BottomBorder"),
  LEFT("LEFT_BORDER","LeftBorder"),
  RIGHT("RIGHT_BORDER","RightBorder");

  private String syntax;
  private String propertieName;

  public String getSyntax() {
    return syntax;
  }

  public String getPropertieName() {
    return propertieName;
  }

  CellBorder(String syntax, String propertieName) {
    this.syntax = syntax;
    this.propertieName = propertieName;
  }
}
