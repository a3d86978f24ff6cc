/*
 * Defines one shared access control key, "modules", placed directly under RootKey.ROOT as the
 * parent key for module ACL entries.
 */
package com.cyteto.v20.application.components.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Access control keys for components.
 */
public class ComponentsAcl {
	
	
	public static final AccessControlKey MODULES = new SimpleKey(
			RootKey.ROOT,
			"modules",
			new LocalizedString( "ACL", "Base for module acl entries" ) );
	
	
}
