/*
 * Turns each received event into a flow item that wraps the event. It pushes that item into the
 * target with a fresh context built from the event's application and this tap's log, then flushes
 * at once, so each event is processed on its own. open does nothing because items arrive through
 * receive.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.event.Event;
import com.cyteto.v20.event.EventListener;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.flow.base.SimpleFlowContext;
import com.cyteto.v20.flow.base.SimpleFlowItem;
import com.cyteto.v20.flow.item.EventBasedItem;
import com.cyteto.v20.log.Log;

/**
 * Automatically converts an event into a flow item and pushes it into the
 * flow through a listener on the event channel.
 */
public class EventTap extends AbstractTap implements EventListener {

	private String listenerId;
	
	/**
	 * This field hides the inherited target. receive uses this one, so a later link, which sets
	 * only the inherited field, does not change where events go.
	 */
	private Target target;
	private Log log;


	public EventTap( Target target, Actor onSuccessActor,
			Actor onFailureActor, String listenerId, Log log ) {
		
		super( target, onSuccessActor, onFailureActor );
		this.listenerId = listenerId;
		this.target = target;
		this.log = log;
		
	}
	
	
	@Override
	public void open( FlowContext context ) {

	}
	
	
	@Override
	public String getId() {

		// The listener id given at construction.
		return listenerId;
		
	}


	@Override
	public void receive( Event event ) {

		FlowItem item = new SimpleFlowItem( new EventBasedItem( event ) );
		FlowContext context = new SimpleFlowContext(
			event.getApplication(), log );
		
		target.push( item, context );
		target.flush( context );
		
	}


}
