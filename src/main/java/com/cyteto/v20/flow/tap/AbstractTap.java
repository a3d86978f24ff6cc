/*
 * Holds a tap's single downstream target and two optional actors, and reports results back to the
 * source. After an item has gone through the flow, itemProcessed hands the item's source data item
 * to the success or failure actor.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Tap;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.flow.constants.ProcessingStatus;

import java.util.Collection;
import java.util.Collections;

/**
 * Base class for taps.
 */
public abstract class AbstractTap implements Tap {

	
	/**
	 * Protected so subclasses push into it; link replaces it.
	 */
	protected Target target;
	private Actor onSuccessActor;
	private Actor onFailureActor;
	
	
	public AbstractTap( Target target, Actor onSuccessActor,
			Actor onFailureActor ) {

		this.target = target;
		this.onSuccessActor = onSuccessActor;
		this.onFailureActor = onFailureActor;
		
	}
	
	
	/**
	 * Nothing happens when the item has no source item, when the matching actor is null, or when
	 * the status is neither SUCCESS nor FAILURE.
	 */
	public void itemProcessed( ProcessingStatus processingStatus,
			FlowContext context, FlowItem item ) {
		
		DataItem sourceItem = item.getSourceItem();
		
		if( sourceItem != null ) {
			
			if( processingStatus == ProcessingStatus.SUCCESS ) {
				
				if( onSuccessActor != null ) {
					onSuccessActor.act( sourceItem, context );
				}
				
			} else if( processingStatus == ProcessingStatus.FAILURE ) {
				
				if( onFailureActor != null ) {
					onFailureActor.act( sourceItem, context );
				}
				
			}
			
		}
		
	}

	
	@Override
	public Collection<Target> getTargets() {
		
		// A null target yields an empty collection rather than a collection holding null.
		if( target == null ) {
			return Collections.emptyList();
		} else {
			return Collections.singleton( target );
		}

	}


	@Override
	public void link( Target target ) {
		
		this.target = target;
		
	}

}
