package com.cyteto.v20.intro.access;

import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * ACL keys for intro features.
 */
public class IntroAcl {
	
	
	/**
	 * The root key of all intro features.
	 */
	public static final SimpleKey INTRO = new SimpleKey (
			RootKey.ROOT,
			"intro",
			new LocalizedString ( "ACL", "Base for intro features" ) );


	/**
	 * The root key for all intro plugin features.
	 */
	public static final SimpleKey PLUGIN = new SimpleKey (
			INTRO,
			"plugin",
			new LocalizedString ( "ACL", "Base for intro plugings" ) );


	/**
	 * The root key for all intro type features.
	 */
	public static final SimpleKey TYPE = new SimpleKey (
			INTRO,
			"type",
			new LocalizedString ( "ACL", "Base for intro types" ) );

	
	/**
	 * Enables a tabbed intro like a portal.
	 */
	public static final SimpleKey PORTAL_TABS = new SimpleKey (
			INTRO,
			"tabs",
			new LocalizedString ( "ACL", "Allows portal like intro tabs" ) );
	
	
	/**
	 * The root key for all intro actions.
	 */
	public static final SimpleKey ACTION = new SimpleKey (
			INTRO,
			"action",
			new LocalizedString ( "ACL", "Base for intro actions" ) );


}
