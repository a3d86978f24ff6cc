/*
 * Defines the tree view component: it registers with the TREE type code and reports "tree" as the
 * name of the template that renders it.
 */
package com.cyteto.v20.gui.tree;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.AbstractViewComponent;
import com.cyteto.v20.gui.view.VelocityBasedComponent;

public class TreeComponent extends AbstractViewComponent implements VelocityBasedComponent {


  public static final String TEMPLATE_NAME = "tree";


  public TreeComponent(String name, Geometry geometry) {

    // component type code of the tree component
    super( TREE, name, geometry );

  }


  @Override
  public String getTemplateName() {
    return TEMPLATE_NAME;
  }


}
