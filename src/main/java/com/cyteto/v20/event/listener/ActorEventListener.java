/*
 * Adapts an actor to the event-listener interface: each received event is wrapped as a flow item,
 * paired with a flow context built from the event and this listener's log, and handed to the
 * actor.
 */
package com.cyteto.v20.event.listener;

import com.cyteto.v20.event.Event;
import com.cyteto.v20.event.EventListener;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.base.SimpleFlowContext;
import com.cyteto.v20.flow.base.SimpleFlowItem;
import com.cyteto.v20.flow.item.EventBasedItem;
import com.cyteto.v20.log.Log;

public class ActorEventListener implements EventListener {

	
	
	private String id;
	private Actor actor;	
	private Log log;
	
	
	
	public ActorEventListener( String id, Actor actor, Log log ) {
		this.id = id;
		this.actor = actor;		
		this.log = log;
	}
	

	
	
	public String getId() {
		return id;
	}
	

	
	
	public void receive(Event event) {
	
		// A fresh item and context are built for every event, so nothing carries over from one
		// call to the actor to the next.
		FlowItem item = new SimpleFlowItem( new EventBasedItem( event ) );
		FlowContext context = new SimpleFlowContext( event, log );
		
		actor.act( item, context );
		
	}


	
}
