/*
 * Holds an IsolatedPane together with a view component's name and geometry, and exposes the pane
 * for rendering.
 */
package com.cyteto.v20.gui.impl;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.velocity.entity.IsolatedPane;
import com.cyteto.v20.gui.view.AbstractViewComponent;

public class RenderableViewComponent extends AbstractViewComponent {
  
  /**
   * Returned unchanged by getRenderingEntity.
   */
  private IsolatedPane guiEntity;
  
  public RenderableViewComponent (String name, Geometry geometry, IsolatedPane guiEntity) {
    super(EMPTY, name, geometry);
    this.guiEntity = guiEntity;
  }
  
  public IsolatedPane getRenderingEntity () {
    return guiEntity;
  }

}
