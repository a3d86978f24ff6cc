/*
 * Enumerates the kinds of action command, and each kind carries a flag saying whether it accepts
 * extra parameters; only bshclass sets that flag, and every other constant uses the no-argument
 * constructor and reports false.
 */
package com.cyteto.bsm.api.action;

//~--- enums ----------------------------------------------------------------

public enum CommandType {

	actionEvent,

   java,
   document,
   idql,
   namedidql,
   namedquery,
   create,
   bshfile,
   /**
    * This is the only constant built with the flag set, so getSupportsExtraParams returns true
    * here alone.
    */
   bshclass(true),
	bsh,
	pico,
	javascript,
	velocitylink,
	callback,
	ref;

	//~--- fields -------------------------------------------------------------

	private boolean supportsExtraParams = false;

	//~--- methods ------------------------------------------------------------

	CommandType() {
		supportsExtraParams = false;
	}

	CommandType( boolean supportsExtraParams ) {
		this.supportsExtraParams = supportsExtraParams;
	}	;

	//~--- get methods --------------------------------------------------------

	public boolean getSupportsExtraParams() {
		return supportsExtraParams;
	}
}
