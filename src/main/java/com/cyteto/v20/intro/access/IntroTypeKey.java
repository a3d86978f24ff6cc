/*
 * ACL key for one intro type under IntroAcl.TYPE; the name is both key name and LocalizedString
 * text under "Intro".
 */
package com.cyteto.v20.intro.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * A key for intro type.
 */
public class IntroTypeKey extends SimpleKey {
	
	
	public IntroTypeKey ( String name ) {
		super ( 
				IntroAcl.TYPE, 
				name,
				new LocalizedString ( "Intro", name ) );
	}

}
