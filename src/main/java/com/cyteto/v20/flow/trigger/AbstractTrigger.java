/*
 * Base trigger that holds a tap plus optional actions to run before and after firing. Firing runs
 * the before action, opens the tap with the flow context, then runs the after action. The tap may
 * be given at construction or attached later through activate, but it must be set before fire is
 * called.
 */
package com.cyteto.v20.flow.trigger;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Tap;
import com.cyteto.v20.flow.Trigger;

public abstract class AbstractTrigger implements Trigger {

	protected Tap tap;
	private Action beforeFire;
	private Action afterFire;

	public AbstractTrigger( Tap tap ) {

		this( tap, null, null );

	}

	public AbstractTrigger( Tap tap, Action beforeFire, Action afterFire ) {

		this.beforeFire = beforeFire;
		this.afterFire = afterFire;
		activate( tap );

	}

	public AbstractTrigger() {

	}

	/**
	 * Replaces the tap. Factories call this after construction to attach a tap that was built
	 * separately.
	 */
	public void activate( Tap tap ) {

		this.tap = tap;

	}

	/**
	 * Both actions receive the context's application. If opening the tap throws, afterFire does
	 * not run.
	 */
	public void fire( FlowContext context ) {

		if( beforeFire != null ) beforeFire.perform( context.getApplication() );

		tap.open( context );

		if( afterFire != null ) afterFire.perform( context.getApplication() );

	}

	public Tap getTap() {

		return tap;

	}
}
