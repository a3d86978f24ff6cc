/*
 * Holds a menu's root entry and an expanded flag that starts true. Assigning a root marks it
 * expanded, while the no-argument constructor leaves root null until setRoot.
 */
package com.cyteto.v20.gui;

public class MenuImpl {
	
	private MenuEntry root;
	private boolean expanded = true;

	public MenuImpl (MenuEntry root) {
		this.root = root;
		root.setExpanded (true);
	}
	
	public MenuImpl () {
		
	}
	
	public MenuEntry getRoot () {
		return root;
	}
	
	public void setRoot (MenuEntry root) {
		this.root = root;
		root.setExpanded (true);
	}

	public boolean getExpanded () {
		return expanded;
	}
	
	public void setExpanded (boolean expanded) {
		this.expanded = expanded;
	}
	
}
