/*
 * View component of the TOOLBAR type that adds one isGeneric flag to the name and geometry passed
 * to the superclass.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;

public class ToolbarComponent extends AbstractViewComponent {


  public ToolbarComponent(String name, Geometry geometry) {

    super(TOOLBAR, name, geometry);

  }


  /**
   * Starts true until setIsGeneric changes it.
   */
  private boolean isGeneric = true;
  

  public boolean getIsGeneric() {
    
    return isGeneric;
    
  }
  
  
  public void setIsGeneric(boolean isGeneric) {
    
    this.isGeneric = isGeneric;
    
  }
  
  
}
