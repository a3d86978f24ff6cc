package com.cyteto.v20.application.action;

import com.cyteto.v20.access.Access;
import com.cyteto.v20.application.Action;

/**
 * A bsm action that consists of a command only,
 * always visible and enabled.
 */
public class SimpleAction extends Action {
	
	/**
	 * An unnamed action with only a command. It is always visible and enabled, with no contexts or
	 * images.
	 */
	public SimpleAction ( String command ) {
		
		super ( (String) null, null, command, true, true,
				null, null, null, null, null, null,
				Access.ALL_RIGHTS );
		
	}
	
	
	/**
	 * Same as above, with the command built by ActionUtils.actionCommand, which throws for classes
	 * it does not support.
	 */
	public SimpleAction ( Class actionClass ) {
		
		super ( (String) null, null, ActionUtils.actionCommand ( actionClass ),
				true, true, null, null, null, null, null, null,
				Access.ALL_RIGHTS );
		
	}

}
