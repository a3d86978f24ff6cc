/*
 * View component of the TABS type, holding only a name and geometry.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

public class TabsComponent extends AbstractViewComponent {


  public TabsComponent(String name, Geometry geometry) {

    super(TABS, name, geometry);

  }


}
