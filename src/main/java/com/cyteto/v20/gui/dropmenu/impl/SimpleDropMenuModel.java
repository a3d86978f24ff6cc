package com.cyteto.v20.gui.dropmenu.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 *	Simple implementation of the DropMenuModel interface
 */
public class SimpleDropMenuModel extends AbstractDropMenuModel {
	

	private List<Browseable> entries = new ArrayList<Browseable>();
	private LocalizedString caption;
	private String icon;
	private String name;
	private String menuWidth;
	private AccessControlKey accessControlKey;
	
	/**
	 * Constructor for a DropDownMenuModel
	 * 
	 * @param name Id of the menu
	 * @param caption Text to show on the menu
	 * @param icon Icon of the menu
	 * @param defaultEntryIcon default icon for entries without icon
	 * @param accessControlKey The access control key
	 */

	public SimpleDropMenuModel(String name, LocalizedString caption, String icon, String defaultEntryIcon, 
			AccessControlKey accessControlKey, boolean dropDown, int noJsMode, SelectedAction selectedAction) {
		super(defaultEntryIcon, dropDown, noJsMode, selectedAction);
		this.name = name;
		this.caption = caption;
		this.icon = icon;
		this.accessControlKey = accessControlKey;
	}
	
	/**
	 * Constructor for a DropDownMenuModel
	 * 
	 * @param name
	 * @param caption
	 * @param icon
	 * @param accessControlKey The access control key
	 */

	public SimpleDropMenuModel(String name, LocalizedString caption, String icon, String defaultEntryIcon, String menuWidth,
			AccessControlKey accessControlKey, boolean dropDown, int noJsMode, SelectedAction selectedAction) {
		super(defaultEntryIcon, dropDown, noJsMode, selectedAction);
		this.name = name;
		this.caption = caption;
		this.icon = icon;
		this.menuWidth = menuWidth;
		this.accessControlKey = accessControlKey;
	}
	
	/**
	 * Adds a sub menu to the menu
	 * 
	 * @param entry New sub node
	 */   
	@Override
	public void addChild( Browseable entry ) {
		entries.add( entry );
	}
	
	/**
	 * Returns the name of the menu node
	 * 
	 * @return Name of the menu node
	 */   
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns the icon of the menu node
	 * 
	 * @return Name of the icon
	 */   
	@Override
	public String getIcon() {
		return icon;
	}
	
	/**
	 * Returns the caption of the menu node
	 * 
	 * @return The caption of the node
	 */   
	@Override
	public LocalizedString getCaption() {
		return caption;
	}
	
	/**
	 * Returns the access control key for security considerations
	 * 
	 * @return The access control key
	 */   
	@Override
	public AccessControlKey getAccessControlKey() {
		return accessControlKey;
	}
	
	/**
	 * Returns all sub menus
	 * 
	 * @return Collection of all sub menus
	 */   
	@Override
	public Collection<Browseable> getChildren() {
		return entries;
	}
	
	/**
	 * Returns the child with the given name
	 * 
	 * @param name
	 *            Name of the child to be returned
	 * 
	 * @return The child of the given name or null
	 */
	@Override
	public Browseable getChild(String name) {
		// Linear search by name; the first match wins, and a child with a null name throws
		// NullPointerException.
		for(Browseable child : entries){
			if(child.getName().equals(name)){
				return child;
			}
		}
		return null;
	}
	
	/**
	 * Returns the action performed by the menu node
	 * 
	 * @return Returns always null
	 */   
	@Override
	public Action getAction() {
		return null;
	}

	/**
	 * Removes all entries on the menu
	 */	
	public void clear() {
		entries.clear();
	}
	
	/**
	 * Returns the menu width
	 * 
	 * @return The menu width
	 */
	public String getMenuWidth() {
		return menuWidth;
	}
	public void setMenuWidth( String menuWidth ) {
		this.menuWidth = menuWidth;
	}

	/**
	 * Returns the visibility status of the menu node.
	 * 
	 * @return True if visible or false if hidden
	 */
	@Override
	public boolean getVisible() {
		// This model applies no access checks; every node and entry is visible and enabled.
		return true;
	}
	
	@Override
	public boolean isVisible(Browseable entry) {
		return true;
	}

	/**
	 * Returns the enabled status of the menu node.
	 * 
	 * @return True if enabled or false if disabled
	 */
	@Override
	public boolean getEnabled() {
		return true;
	}
	
	@Override
	public boolean isEnabled(Browseable entry) {
		return true;
	}
	
	@Override
	protected Collection<Browseable> getEntries() {
		return entries;
	}
	
	@Override
	public boolean hasChildren() {
		// Counts direct entries only, including entries that belong to groups.
		return entries.size() > 0;
	}
	
	@Override
	public boolean getAjax() {
		return false;
	}
	
}
