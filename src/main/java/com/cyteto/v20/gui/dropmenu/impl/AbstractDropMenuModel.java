package com.cyteto.v20.gui.dropmenu.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.dropmenu.DropMenuModel;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 *	Base implementation of the DropMenuModel interface
 */
public abstract class AbstractDropMenuModel implements DropMenuModel {
	

	private String defaultEntryIcon;
	private boolean dropDown;
	private int noJsMode;
	/**
	 * May be null; the selection accessors then ignore writes and return null on reads.
	 */
	private SelectedAction selectedAction;
	
	/**
	 * Cache for group handling
	 */
	private Map<String,GroupEntry> groups = new HashMap<String, GroupEntry>();
	
	/**
	 * Constructor for a DropDownMenuModel
	 * 
	 * @param defaultEntryIcon default icon for entries without icon
	 * @param dropDown True for drop-down mode or false for pull-down mode
	 * @param noJsMode No JavaScript mode
	 * @param selectedAction Holder of the selected entry, may be null
	 */

	public AbstractDropMenuModel( String defaultEntryIcon, boolean dropDown, int noJsMode, SelectedAction selectedAction ) {
		this.defaultEntryIcon = defaultEntryIcon;
		this.dropDown = dropDown;
		this.noJsMode = noJsMode;
		this.selectedAction = selectedAction;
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
	 * Returns the image used for menu entries with default icon
	 * 
	 * @return The default entry icon
	 */   
	@Override
	public String getDefaultEntryIcon() {
		return defaultEntryIcon;
	}
	
	/**
	 * Returns the mode of the menu.
	 * 
	 * @return True if menu is usable in drop-down mode or false for pull-down mode.
	 */
	@Override
	public boolean getDropDown() {
		return dropDown;
	}
	
	/**
	 * This method is used to set the mode of the menu.
	 * 
	 * @param dropDown True for drop-down mode or false for pull-down mode.
	 */
	@Override
	public void setDropDown(boolean dropDown) {
		this.dropDown = dropDown;
	}
	
	/**
	 * Returns No JavaScript mode for this menu
	 * 
	 * @return No JavaScript mode
	 */   
	@Override
	public int getNoJsMode() {
		return noJsMode;
	}

	/**
	 * Sets No JavaScript mode for this menu
	 * 
	 * @param noJsMode New No JavaScript mode
	 */   
	@Override
	public void setNoJsMode(int noJsMode) {
		this.noJsMode = noJsMode;
	}
	
	@Override
	public void setSelectedAction(String selectedAction) {
		// With no holder the selection is silently dropped rather than stored.
		if (this.selectedAction != null) {
			this.selectedAction.setSelectedAction(selectedAction);
		}
	}
	
	@Override
	public String getSelectedAction() {
		if (selectedAction != null) {
			return selectedAction.getSelectedAction();
		}
		// Null both when no holder exists and when the holder has nothing selected.
		return null;
	}
	
	private boolean highlight = false;
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getHighlight() {
		return highlight;
	}
	public void setHighlight(boolean highlight) {
		this.highlight = highlight;
	}
	
	private boolean separator = false;
	private Color backgroundColor;
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSeparator() {
		return separator;
	}
	public void setSeparator(boolean separator) {
		this.separator = separator;
	}
	private Map<String,String> groupIcons = new HashMap<String, String>();
	
	/**
	 * Returns the menu backgroundColor
	 * 
	 * @return The menu backgroundColor
	 */   
	@Override
	public Color getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isNewLine() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getGroup() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<Browseable> getTopChildren() {
		// Result order: one node per group in order of first appearance, then every ungrouped
		// entry in its original order.
		List<Browseable> nested = new ArrayList<Browseable>();
		// Tracks which groups are already in this result, since the groups map also holds groups
		// from earlier calls.
		Set<String> nestedNames = new HashSet<String>();
		for (Browseable entry : getEntries()) {
			String groupName = entry.getGroup();
			if (groupName != null) {
				GroupEntry group = groups.get(groupName);
				if (group == null) {
					// The group icon is read only when the group is first created; a later
					// setGroupIcon does not change an existing GroupEntry.
					String groupIcon = getGroupIcon(groupName);
					group = new GroupEntry(groupName, groupIcon);
					groups.put(groupName, group);
				}
				if (!nestedNames.contains(groupName)) {
					group.children.clear();
					nested.add(group);
					nestedNames.add(groupName);
				}
				// Children are keyed by name, so a second entry with the same name replaces the
				// first but keeps its position.
				group.addChild(entry);
			}
		}
		// add remaining non-group children
		for (Browseable entry : getEntries()) {
			String groupName = entry.getGroup();
			if (groupName == null) {
				nested.add(entry);
			}
		}
		return nested;
	}
	
	/**
	 * Menu node collecting the entries of one group
	 */
	class GroupEntry implements Browseable {
		
		private String groupName;
		/**
		 * Insertion-ordered map, so children come back in the order they were added, while equal
		 * names keep one slot.
		 */
		private ListOrderedMap children = new ListOrderedMap();
		private String groupIcon;

		/**
		 * Constructor for a GroupEntry
		 * 
		 * @param groupName The name/caption of the group
		 * @param groupIcon The icon of the group
		 */
		
		public GroupEntry(String groupName, String groupIcon) {
			this.groupName = groupName;
			this.groupIcon = groupIcon;
		}
		
		/**
		 * Add a child to this group
		 * 
		 * @param entry Child to add
		 */
		
		public void addChild(Browseable entry) {
			children.put(entry.getName(), entry);
		}
		

		/**
		 * {@inheritDoc}
		 */
		@Override
		public AccessControlKey getAccessControlKey() {
			// A group node always carries the all-rights key; access checks apply to its children
			// only.
			return StaticAccessKey.ALL_RIGHTS_KEY;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Action getAction() {
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Color getBackgroundColor() {
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public LocalizedString getCaption() {
			// The group name is used as the localization key within "Action".
			return new LocalizedString("Action", groupName);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Browseable getChild(String name) {
			return (Browseable)children.get(name);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Collection<Browseable> getChildren() {
			return children.values();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getGroup() {
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean getHighlight() {
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getIcon() {
			return groupIcon;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getName() {
			return groupName;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isNewLine() {
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isSeparator() { return false; }
		
		@Override
		public boolean hasChildren() {
			// Only true once getTopChildren has added at least one entry.
			return children.size() > 0;
		}
		
		@Override
		public boolean getAjax() {
			return false;
		}

		
		
	}
	/**
	 * set an icon for a group
	 * @param groupName
	 * @param groupIcon 
	 */
	@Override
	public void setGroupIcon(String groupName, String groupIcon) {
		// Stored here only; existing GroupEntry objects keep the icon they were created with.
		groupIcons.put(groupName, groupIcon);
	}
	@Override
	public String getGroupIcon(String groupName) {
		return groupIcons.get(groupName);
	}
	@Override
	public Map<String, String> getGroupIcons() {
		// Returns the live map, so callers' changes alter this model's icons.
		return groupIcons;
	}
	
	/**
	 * Returns the entries of this menu.
	 * 
	 * @return A collection of all entries
	 */
	protected abstract Collection<Browseable> getEntries();
	
	@Override
	public Collection<Browseable> getChildrenOf(Browseable entry) {
		// A null child collection is turned into an empty list, so callers can always iterate.
		Collection<Browseable> children = entry.getChildren();
		if (children != null) {
			return children;
		} else {
			return Collections.emptyList();
		}
	}
}
