/*
 * Serves data items straight from an iterator handed in at construction. Reading and closing have
 * no storage work to do, so hasMore and next simply step through that one iterator.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.flow.Actor;
import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.Target;

import java.util.Iterator;

/** In memory tap. 
	*/
public class MemoryTap extends AbstractStorageBasedTap {

	public MemoryTap( Target target, Actor onSuccessActor, 
						Actor onFailureActor, Iterator items ) {
	
		super( target, onSuccessActor, onFailureActor );
		this.items = items;
	
	}
	
		private Iterator items;
		
		public boolean hasMore( FlowContext context ) {
		
			return items.hasNext();
		
		}
		
		public DataItem next( FlowContext context ) {
		
			// Each element must be a DataItem or the cast fails. The iterator is never reset, so
			// items already returned are not served again by this tap.
			return (DataItem) items.next();
		
		}
		
		protected void read( FlowContext context ) {
		// do nothing
		}

		protected void close( FlowContext context ) {
		// do nothing
		}
	
}
