/*
 * A leaf build node that is also its own action, serving as the Filter now entry under a
 * FilterNode. Its build key and access key sit under the parent's, both named FilterNow, and
 * performing it calls the parent's filterNow. It has no children, group or background colour, and
 * its highlight, ajax and confirm flags are plain mutable state.
 */
package com.cyteto.v20.area.base;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.Color;
import java.util.Collections;
import java.util.List;

public class FilterNowNode implements BuildNode, Action {

	private static final String NAME = "FilterNow";
	private SimpleBuildKey key;
	private SimpleKey accessKey;
	private LocalizedString caption;
	private FilterNode filterNode;


	/**
	 * The parent's build key and access key must already be set; FilterNode adds this child after
	 * its super call.
	 */
	public FilterNowNode( FilterNode parent ) {
		filterNode = parent;
		key = new SimpleBuildKey( parent.getKey(), NAME );
		caption = new LocalizedString( "System", "Filter now" );
		// Because the access key hangs under the filter node's key, rights to run the filter can
		// be granted per filtered type.
		accessKey = new SimpleKey( parent.getAccessControlKey(), NAME, caption );
	}


	@Override
	public BuildKey getKey() {
		return key;
	}

	@Override
	public AccessControlKey getAccessControlKey() {
		return accessKey;
	}


	public Action getAction() {
		return this;
	}


	@Override
	public LocalizedString getCaption() {
		return caption;
	}

	@Override
	public Browseable getChild( String name ) {
		return null;
	}

	@Override
	public List< Browseable > getChildren() {
		return Collections.emptyList();
	}

	@Override
	public String getIcon() {
		// A fixed icon name, not taken from the template.
		return "perform";
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void perform( Application application ) {
		filterNode.filterNow();
	}

	/**
	 * Starts false and changes only through setHighlight.
	 */
	private boolean highlight = false;

	@Override
	public boolean getHighlight() {
		return highlight;
	}

	public void setHighlight( boolean highlight ) {
		this.highlight = highlight;
	}

	@Override
	public boolean isSeparator() {
		return false;
	}


	@Override
	public Color getBackgroundColor() {
		return null;
	}


	@Override
	public boolean isNewLine() {
		return false;
	}


	@Override
	public String getGroup() {
		return null;
	}


	@Override
	public boolean hasChildren() {
		return false;
	}

	private boolean ajax = false;

	private boolean confirmOnFrontend;
	
	@Override
	public boolean getAjax() {
		return ajax;
	}

	public void setAjax( boolean ajax ) {
		this.ajax = ajax;
	}
	
	@Override
	public boolean getConfirmOnFrontend() {
		return confirmOnFrontend;
	}

	public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
		this.confirmOnFrontend = confirmOnFrontend;
	}
}
