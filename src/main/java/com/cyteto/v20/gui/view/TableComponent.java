/*
 * Describes a table view component: the TABLE type, name and geometry go to the superclass, and
 * the class adds spacing and padding, a region, a fit flag, a toggle caption, collapse state with
 * an expand-state id, and a description. Every setter stores its value as given, null included,
 * with no checks.
 */
package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;

public class TableComponent extends AbstractViewComponent {
    
    
    public TableComponent(String name, Geometry geometry) {
	    
      super(TABLE, name, geometry);
      
    }
    
    
    /**
     * Spacing and padding start at 0 and are public, so other code can change them without the
     * setters.
     */
    public int componentSpacing = 0;
    public int componentPadding = 0;
    
    
    public int getComponentSpacing() {
      
      return componentSpacing;
      
    }
    
    
    public int getComponentPadding() {
      
      return componentPadding;
      
    }
    
    
    public void setComponentSpacing(int value) {
      
      this.componentSpacing = value;
      
    }
    
    
    public void setComponentPadding(int value) {
      
      this.componentPadding = value;
      
    }
    
    
    /**
     * Both setRegion overloads write this one string field, which stays null until set.
     */
    private String region;
    
    
    
    
    public String getRegion() {
      
      return region;
      
    }
    
    
    public void setRegion(String region) {
      
      this.region = region;
      
    }
    
    
    /**
     * Stores the constant's name in lower case, using the default locale of toLowerCase, and maps
     * null to null so the region can be cleared.
     */
    public void setRegion(View.Region region) {
      
      this.region = (region == null) ? null : region.name().toLowerCase();
      
    }
    
    
    /**
     * Starts true, while toggleCaption starts null and showCollapsed starts false.
     */
    private boolean fit = true;
    
    
    public boolean getFit() {
      
      return this.fit;
      
    }
    
    
    public void setFit(boolean value) {
      
      this.fit = value;
      
    }
    
    
    private String toggleCaption = null;
    
    
    public String getToggleCaption() {
      
      return this.toggleCaption;
      
    }
    
    
    public void setToggleCaption(String value) {
      
      this.toggleCaption = value;
      
    }
    
    
    private boolean showCollapsed = false;
    private String expandStateId;
    private String description;
    
    
    public boolean getShowCollapsed() {
      
      return this.showCollapsed;
      
    }
    
    
    public void setShowCollapsed(boolean showCollapsed) {
      
      this.showCollapsed = showCollapsed;
      
    }
    
    
    public String getExpandStateId() {
      
      return expandStateId;
      
    }
    
    
    public void setExpandStateId(String expandStateId) {
      
      this.expandStateId = expandStateId;
      
    }
    
    
    public String getDescription() {
      
      return description;
      
    }
    
    
    public void setDescription(String description) {
      
      this.description = description;
      
    }
    
    
}
