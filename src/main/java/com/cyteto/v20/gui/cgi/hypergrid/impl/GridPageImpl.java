package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.Grid;
import com.cyteto.v20.gui.cgi.hypergrid.GridElement;
import com.cyteto.v20.gui.cgi.hypergrid.GridPage;
import com.cyteto.v20.locale.LocalizedString;

/**
 * A Grid represents a grid of elements.
 *
 *
 */
public class GridPageImpl extends Grid implements GridPage {

  private LocalizedString title;
  
  /**
   * Creates an empty page with the given title.
   */
  public GridPageImpl(LocalizedString title) {
    this.title = title;
  }
  
  /**
   * Adds the element at the given position.
   */
  public void addElement(Geometry geom, GridElement el) {
    
    put(geom, el);
  }

  /**
   * Retrieves the element at the given position.
   */
  public GridElement getElement(int x, int y) {
    // The key is the geometry of the element covering the cell.
    Geometry geom = getKey(x, y);
    
    if (geom == null) return null;

    // Only the top-left cell of a multi-cell element returns it; the other covered cells return
    // null.
    if ((x != geom.getX()) || (y != geom.getY())) return null;
    
    return (GridElement) get(geom);
  }

  /**
   * Gets the geometry of the element on the given position.
   */
  public Geometry getGeometry(int x, int y) {
    return getKey(x, y);
  }
  
  /**
   * Checks if the given position is unoccupied.
   */
  public boolean isEmpty(int x, int y) {

    // Unlike getElement, a cell covered by a spanning element counts as occupied.
    return get(x, y) == null;  
  }

  /**
   * Gets the title of the page (displayed in the upper left corner of the 
   * page (or in the tab header if displayed in a tabpane).
   * 
   */
  public LocalizedString getTitle() {
    return title;
  }
}
