package com.cyteto.v20.flow.tap;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.flow.base.SimpleFlowItem;

/**
 * Base class for taps that read their items from a storage one by one.
 */
public abstract class AbstractStorageBasedTap extends AbstractTap {

	
	public AbstractStorageBasedTap( Target target, Actor onSuccessActor,
			Actor onFailureActor ) {
		
		super( target, onSuccessActor, onFailureActor );
		
	}

	
	/**
	 * Each item is pushed in its own transaction. A shutdown found at any check stops processing
	 * without flush; once read has opened the storage, it is always closed.
	 */
	@Override
	public void open( FlowContext context ) {

		if( Server.isShutDown() ) {
			return;
		}
		// Ends any transaction already open before reading starts.
		context.getApplication().endTransaction();
		read( context );
		try {
		
			while( hasMore( context ) ) {
				if( Server.isShutDown() ) {
					return;
				}
			
				target.push( new SimpleFlowItem( next( context ) ), context );
				context.getApplication().endTransaction();
			}
		
			if( Server.isShutDown() ) {
				return;
			}
		
			// Flush comes before close so that buffered downstream work completes while the source is
			// still available.
			target.flush( context );
		} finally {
			close( context );
		}
		context.getApplication().endTransaction();
		
	}

	
	protected abstract void read( FlowContext context );
	
	
	protected abstract boolean hasMore( FlowContext context );
	
	
	protected abstract DataItem next( FlowContext context );
	
	
	protected abstract void close( FlowContext context );
	
	
}
