/*
 * Adapts an AreaXml tree into a menu node that also acts as its own Action. The constructor sets
 * the access key and caption, then recursively adapts each child entry that passes
 * ribbons.visibleConditionOk, and only then takes its own id from ribbons.ids, so children draw
 * their ids before their parent. perform runs the configured action command on the application.
 * getAjax and getConfirmOnFrontend come from setters only.
 */
package com.cyteto.v20.gui.topbar;

import com.cyteto.v20.J;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.NumberUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EntryAdapter implements BuildNode, Action, RibbonEntry {
	
	private AreaXml area;
	private List<Browseable> children = new ArrayList<>();
	private String id;
	private AccessControlKey ack;
	private LocalizedString caption;
	private boolean separator;
	private Set<String> submenus = new HashSet<>();

	public EntryAdapter( Ribbons ribbons, AreaXml area ) {
		this.area = area;
		// A null name gives a key built from an empty string, while getName still returns null.
		this.ack = new MenuEntryKey( area.getName() == null ? "" : area.getName() );
		String captionCategory = area.getCaptionCategory();
		// "Menu" is the default caption category; the caption text itself may be null.
		if( captionCategory == null ) captionCategory = "Menu";
		this.caption = new LocalizedString( captionCategory, area.getCaption() );
		if( area.getEntries() != null ) {
			for( EntryXml child : area.getEntries() ) {
				// Entries that fail their visible condition are left out together with all of
				// their nested entries.
				if( ribbons.visibleConditionOk( child ) ) {
					children.add( new EntryAdapter( ribbons, child ) );
					}
				}
			}
		this.separator = area.isSeparator();
		if( J.notNull( area.getSubmenus() ) ) {
			for( SubmenuXml submenuXml : area.getSubmenus() ) {
				submenus.add( submenuXml.getName() );
				}
			}
		// The raw id from ribbons.ids is stored as text through NumberUtils.formatInt.
		this.id = NumberUtils.formatInt( ribbons.ids.newId() );
		}
	
	@Override
	public Set<String> getSubmenus() {
		return submenus;
		}
	
	public String getId() {
		return id;
		}

	@Override
	public AccessControlKey getAccessControlKey() {
		return ack;
		}

	@Override
	public Action getAction() {
		// The node is its own action, so selecting it ends in perform below.
		return this;
		}

	@Override
	public Color getBackgroundColor() {
		return null;
		}

	@Override
	public LocalizedString getCaption() {
		return caption;
		}

	@Override
	public Browseable getChild( String name ) {
		for( Browseable child : children ) {
			// A child with a null name is skipped here.
			if( child.getName() != null && child.getName().equals( name ) )
				return child;
			}
		// The first child with an equal name wins, and null means no match.
		return null;
		}

	@Override
	public Collection<Browseable> getChildren() {
		return children;
		}

	@Override
	public String getGroup() {
		return null;
		}

	@Override
	public boolean getHighlight() {
		return false;
		}

	@Override
	public String getIcon() {
		return area.getIcon();
		}

	@Override
	public String getName() {
		return area.getName();
		}

	@Override
	public boolean hasChildren() {
		// This returns true when children exist.
		return !children.isEmpty();
		}

	@Override
	public boolean isNewLine() {
		return false;
		}

	@Override
	public boolean isSeparator() {
		return separator;
		}

	@Override
	public BuildKey getKey() {
		return null;
		}

	@Override
	public void perform( Application application ) {
		// A null or empty command makes this do nothing.
		if( J.notEmpty( area.getActionCommand() ) ) {
			// Any exception from the command goes to application.show instead of reaching the
			// caller.
			try {
				application.performAction( area.getActionCommand() );
				}
			catch( Exception ex ) {
				application.show( ex );
				}			
			}
		}
	
	private boolean ajax = false;
	
	@Override
	public boolean getAjax() {
		return ajax;
	}
	
	public void setAjax( boolean ajax ) {
		this.ajax = ajax;
	}

	
	/**
	 * False until setConfirmOnFrontend is called.
	 */
	private boolean confirmOnFrontend;
	
	@Override
	public boolean getConfirmOnFrontend() {
		return confirmOnFrontend;
	}
	
	public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
		this.confirmOnFrontend = confirmOnFrontend;
	}
}
