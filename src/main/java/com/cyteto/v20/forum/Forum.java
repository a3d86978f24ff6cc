/*
 * Registers the forum as a simple module. Both constants are "Forum", used as the id for hasModule
 * checks and as the module name for forum queries.
 */
package com.cyteto.v20.forum;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class Forum extends SimpleModule {

	private static final long serialVersionUID = 1L;

	public final static String APPLICATION_ID = "Forum";
	public final static String MODULE_NAME = "Forum";
	
	public Forum( Application application, DocumentBasedForumConfig config ) {
		super( application, config );
	}

}
