/*
 * Trigger that keeps its own flow context, either passed in or built from an application and a
 * log. Callers can therefore fire it without supplying a context.
 */
package com.cyteto.v20.flow.trigger;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Tap;
import com.cyteto.v20.flow.base.SimpleFlowContext;
import com.cyteto.v20.log.Log;

/** Has its own context.
	*/
public class SimpleTrigger extends AbstractTrigger {

	private FlowContext context;

	public SimpleTrigger( Tap tap, FlowContext context ) {

		super( tap );
		this.context = context;

	}

	public SimpleTrigger( Tap tap, Application application, Log log ) {

		super( tap );
		this.context = new SimpleFlowContext( application, log );

	}

	/**
	 * Fires with the stored context. A non-null tap must have been given to the constructor.
	 */
	public void fire() {

		fire( context );

	}
}
