package com.cyteto.v20.flow.trigger;

import com.cyteto.v20.flow.Tap;

/** A trigger that does nothing, 
	* to be used as a manual trigger. 
	*/
public class PassiveTrigger extends AbstractTrigger {

	/**
	 * Without a tap fire throws until activate is called.
	 */
	public PassiveTrigger() {

		super();

	}

	public PassiveTrigger( Tap tap ) {

		super( tap );

	}
}
