package com.cyteto.v20.gui.cgi.hypergrid;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Represents a page in a hypergrid, i.e. a grid of elements.
 *
 *
 */
public interface GridPage {

  /**
   * Gets the maximum x position.
   */
  int getMaxX();

  /**
   * Gets the maximum y position.
   */
  int getMaxY();
  
  /**
   * Adds the element at the given position.
   */
  void addElement(Geometry constraints, GridElement element);

  /**
   * Retrieves the element at the given position.
   */
  GridElement getElement(int x, int y);

  /**
   * Gets the geometry of the element on the given position.
   */
  Geometry getGeometry(int x, int y);

  /**
   * Checks if the given position is unoccupied.
   */
  boolean isEmpty(int x, int y);
  
  /**
   * Gets the title of the page (displayed in the upper left corner of the
   * page (or in the tab header if displayed in a tabpane).
   * 
   */
  LocalizedString getTitle();
}
