package com.cyteto.v20.application.action;

import com.cyteto.v20.util.SimpleCompoundKey;

/**
 * For internal use by ActionPersister
 * Action name in a certain client
 */
public class ActionName extends SimpleCompoundKey {
	
	
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * A cache key that pairs a client id with an action name, so the same name in two clients maps
	 * to two separate entries.
	 */
	public ActionName ( String clientId, String actionName ) {
		super ( clientId, actionName );
	}


}
