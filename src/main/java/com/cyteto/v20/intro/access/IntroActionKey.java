/*
 * ACL key for one intro action under IntroAcl.ACTION; the name is both key name and
 * LocalizedString text under "Intro".
 */
package com.cyteto.v20.intro.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * A key for an intro action.
 */
public class IntroActionKey extends SimpleKey {
	
	
	public IntroActionKey ( String name ) {
		super ( 
				IntroAcl.ACTION, 
				name,
				new LocalizedString ( "Intro", name ) );
	}

}
