package com.cyteto.v20.gui.layouts;

/**
 * This enumeration holds all the possible layout types.
 */
public enum LayoutType {

  /** Single Column Layouts **/
  SingleColumn,
  /** Multi Column Layouts **/
  MultiColumn

}
