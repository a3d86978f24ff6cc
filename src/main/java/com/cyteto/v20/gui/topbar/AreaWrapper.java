/*
 * Presents an existing BuildNode as a RibbonEntry. Every BuildNode call is forwarded to the
 * delegate, while submenu names and the ajax flag are kept in the wrapper. When an AreaXml is
 * given, its entries are turned into EntryAdapter children and added to the delegate, so the
 * wrapped node itself is changed.
 */
package com.cyteto.v20.gui.topbar;

import com.cyteto.v20.J;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.build.impl.AbstractBuildNode;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.LocalizeableObject;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class AreaWrapper
implements BuildNode, RibbonEntry{
	
	private BuildNode delegate;
	private Set<String> submenus = new HashSet<>();
	
	/**
	 * With a null areaXml nothing is added and submenus stays empty. When children exist the
	 * delegate must be an AbstractBuildNode, or the cast throws ClassCastException.
	 */
	public AreaWrapper( BuildNode delegate, AreaXml areaXml, Ribbons ribbons ) {
		this.delegate = delegate;
		if( areaXml != null ) {
			// This adapter is built only for its filtered children, but building it still draws an
			// id from ribbons.ids.
			EntryAdapter entryAdapter = new EntryAdapter( ribbons, areaXml );
			Collection<Browseable> children = entryAdapter.getChildren();
			if( J.notNull( children ) ) {
				for( Browseable child : children ) {
					( (AbstractBuildNode) delegate ).add( (BuildNode) child );
					}
				}
			// Names go into a set, so repeated submenu names collapse into one.
			if( J.notNull( areaXml.getSubmenus() ) ) {
				for( SubmenuXml submenuXml : areaXml.getSubmenus() ) {
					submenus.add( submenuXml.getName() );
					}
				}
			}
		}

	@Override
	public AccessControlKey getAccessControlKey() {
		return delegate.getAccessControlKey();
	}

	@Override
	public Action getAction() {
		return delegate.getAction();
	}

	@Override
	public Color getBackgroundColor() {
		return delegate.getBackgroundColor();
	}

	@Override
	public LocalizeableObject getCaption() {
		return delegate.getCaption();
	}

	@Override
	public Browseable getChild( String name ) {
		return delegate.getChild( name );
	}

	@Override
	public Collection<Browseable> getChildren() {
		return delegate.getChildren();
	}

	@Override
	public String getGroup() {
		return delegate.getGroup();
	}

	@Override
	public boolean getHighlight() {
		return delegate.getHighlight();
	}

	@Override
	public String getIcon() {
		return delegate.getIcon();
	}

	@Override
	public BuildKey getKey() {
		return delegate.getKey();
	}

	@Override
	public String getName() {
		return delegate.getName();
	}

	@Override
	public boolean hasChildren() {
		return delegate.hasChildren();
	}

	@Override
	public boolean isNewLine() {
		return delegate.isNewLine();
	}

	@Override
	public boolean isSeparator() {
		return delegate.isSeparator();
	}
	
	public Set<String> getSubmenus() {
		return submenus;
	}
	
	/**
	 * Held locally, not forwarded, and false until setAjax is called.
	 */
	private boolean ajax = false;
	
	@Override
	public boolean getAjax() {
		return ajax;
	}
	
	public void setAjax( boolean ajax ) {
		this.ajax = ajax;
	}
}
