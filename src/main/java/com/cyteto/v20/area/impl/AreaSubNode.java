/*
 * An area node that takes its area from its parent instead of holding its own, so it needs a
 * non-null parent.
 */
package com.cyteto.v20.area.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.area.Area;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * <p>AreaNode tied to its parent's area.</p>
 */
public abstract class AreaSubNode extends AreaNode {

	public AreaSubNode( AreaNode parent,
			BuildKey buildKey, 
			String iconId, 
			LocalizedString label, 
			AccessControlKey acck ) {
		super( parent, buildKey, iconId, label, acck );
	}

	@Override
	public Area getArea() {
		return getParent().getArea();
	}
	
}
