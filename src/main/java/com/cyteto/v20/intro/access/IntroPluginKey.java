/*
 * ACL key for one intro plugin under IntroAcl.PLUGIN; the name is both key name and
 * LocalizedString text under "Intro".
 */
package com.cyteto.v20.intro.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * A key for an intro plugin.
 */
public class IntroPluginKey extends SimpleKey {
	
	
	public IntroPluginKey ( String name ) {
		super ( 
				IntroAcl.PLUGIN, 
				name,
				new LocalizedString ( "Intro", name ) );
	}

}
