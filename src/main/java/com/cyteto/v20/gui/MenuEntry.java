package com.cyteto.v20.gui;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.tree.TreeNode;

/**
 * Node of a menu tree. The framework reads state through the getters, and the click methods report
 * user actions.
 */
public interface MenuEntry extends TreeNode {
	
	// called by framework during navigation
	public boolean getVisible ();
	public boolean getEnabled ();
	public LocalizeableObject getCaption ();
	public String getImage ();
	public String getDisabledImage ();
	public boolean getChildrenResolved ();
	
	public boolean hasAction ();
	
	// called by framework when caption is clicked on 
	public void click ();
	
	// called by framework to render the menu entry, if it is selected 
	public boolean getSelectable ();
	public boolean getSelected ();
	public void setSelected (boolean selected);
	
	public boolean getExpanded ();
	public void setExpanded (boolean expanded);
	
	public MenuEntryRenderer getRenderer ();
	
	public Scroller getScroller ();
	
	public boolean getExpandable ();
	
	// called by framework to render custom font
	public boolean getBold ();

	public String getSecondaryImage ();
	
	// to navigate back after entry has been deleted 
	public MenuEntry getParent ();
	public void setParent (MenuEntry parent);
	
	public boolean hasSecondaryAction ();
	
	public void clickSecondary ();

}
