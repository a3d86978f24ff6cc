package com.cyteto.v20.gui.dropmenu.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.build.impl.DocumentBuildAction;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.dropmenu.DropMenuModel;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Collection;
import java.util.Map;

/**
 * DropMenuModel based on a wrapped Browseable implementation.
 */
public class BrowseableDropMenuModel extends AbstractDropMenuModel {

	
	private Browseable browseable;
	private AccessControlList acl;
	
	/**
	 * Constructor for a DropDownMenuModel
	 * 
	 * @param acl The access control list for enabled and visible checks
	 * @param browseable The wrapped Browseable
	 * @param defaultEntryIcon default icon for entries without icon
	 * @param pullDown mode of Drop Menu
	 */
	
	public BrowseableDropMenuModel(
			AccessControlList acl, Browseable browseable, 
			String defaultEntryIcon, boolean pullDown, int noJsMode, SelectedAction selectedAction) {
		// The pullDown argument is passed as the dropDown flag of the base class, so true means
		// drop-down mode.
		super(defaultEntryIcon, pullDown, noJsMode, selectedAction);
		this.browseable = browseable;
		this.acl = acl;
	}
	
	/**
	 * Not supported, always throws UnsupportedOperationException.
	 */  
	@Override
	public void addChild(Browseable child) {
		// Children come from the wrapped Browseable and cannot be added through this wrapper.
		throw new UnsupportedOperationException(
				"addChild is not supported for class " + 
				getClass().getName());
	}
	
	/**
	 * Returns the name of the menu node
	 * 
	 * @return Name of the menu node
	 */   
	@Override
	public String getName() {
		return browseable.getName();
	}

	/**
	 * Returns the icon of the menu node
	 * 
	 * @return Name of the icon
	 */   
	@Override
	public String getIcon() {
		return browseable.getIcon();
	}
	
	/**
	 * Returns the caption of the menu node
	 * 
	 * @return The caption of the node
	 */   
	@Override
	public LocalizeableObject getCaption() {
		return browseable.getCaption();
	}
	
	/**
	 * Returns the access control key for security considerations
	 * 
	 * @return The access control key
	 */   
	@Override
	public AccessControlKey getAccessControlKey() {
		return browseable.getAccessControlKey();
	}
	
	/**
	 * Returns all sub menus
	 * 
	 * @return Collection of all sub menus
	 */   
	@Override
	public Collection<Browseable> getChildren() {
		return browseable.getChildren();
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
		return browseable.getChild(name);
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
	 * Returns the visibility status of the menu node.
	 * 
	 * @return True if visible or false if hidden
	 */
	@Override
	public boolean getVisible() {
		// The second argument is passed as the fallback to visibleOrNull.
		return acl.visibleOrNull(getAccessControlKey(), true);
	}
	
	@Override
	public boolean isVisible(Browseable entry) {
		return acl.visibleOrNull(entry.getAccessControlKey(), true);
	}

	/**
	 * Returns the enabled status of the menu node.
	 * 
	 * @return True if enabled or false if disabled
	 */
	@Override
	public boolean getEnabled() {
		return acl.enabledOrNull(getAccessControlKey(), true);
	}
	
	@Override
	public boolean isEnabled(Browseable entry) {
		// Build actions decide enablement by their own access flag instead of the access control
		// list.
		if (entry instanceof DocumentBuildAction) {
			return !((DocumentBuildAction)entry).isAccessDenied();
		}
		return acl.enabledOrNull(entry.getAccessControlKey(), true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getHighlight() {
		return browseable.getHighlight();
	}
	
	@Override
	protected Collection<Browseable> getEntries() {
		// Entries are the wrapped node's children, so getTopChildren groups those.
		return browseable.getChildren();
	}

	@Override
	public void setGroupIcon(String groupName, String groupIcon) {
		// When the wrapped node is itself a DropMenuModel, group icons are stored and read there,
		// keeping both models in step; otherwise the local map is used.
		if (browseable instanceof DropMenuModel) {
			((DropMenuModel)browseable).setGroupIcon(groupName, groupIcon);
		} else {
			super.setGroupIcon(groupName, groupIcon);			
		}
	}

	@Override
	public String getGroupIcon(String groupName) {
		if (browseable instanceof DropMenuModel) {
			return ((DropMenuModel)browseable).getGroupIcon(groupName);
		} else {
			return super.getGroupIcon(groupName);
		}
	}

	@Override
	public Map<String, String> getGroupIcons() {
		if (browseable instanceof DropMenuModel) {
			return ((DropMenuModel)browseable).getGroupIcons();
		} else {
			return super.getGroupIcons();
		}
	}
	
	@Override
	public boolean hasChildren() {
		return browseable.hasChildren();
	}
	
	/**
	 * Off until setAjax(true) is called.
	 */
	private boolean ajax = false;
	
	@Override
	public boolean getAjax() {
		return ajax;
	}
	
	public void setAjax(boolean ajax) {
		this.ajax = ajax;
	}
	
	
}
