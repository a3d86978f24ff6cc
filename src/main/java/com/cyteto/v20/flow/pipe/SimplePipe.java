package com.cyteto.v20.flow.pipe;

import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Pipe;
import com.cyteto.v20.flow.Target;

import java.util.Collection;
import java.util.Collections;

/**
 * Simplest possible pipe with one push method that simply pushes an item
 * through to its target.
 */
public class SimplePipe implements Pipe {

	private Target target;
	
	
	/**
	 * Constructor. Allows to supply the single target to push to after
	 * processing.
	 */
	public SimplePipe( Target target ) {
		
		this.target = target;
		
	}
	
	
	/**
	 * Passes the item on unchanged; the target must be set, either by the constructor or by link.
	 */
	@Override
	public void push( FlowItem item, FlowContext context ) {
		
		target.push( item, context );
		
	}
	
	
	@Override
	public void flush( FlowContext context ) {
		
		target.flush( context );
		
	}


	@Override
	public Collection<Target> getNextTargets() {
		
		return Collections.singletonList( target );
		
	}


	/**
	 * Replaces the single target rather than appending, so linking twice keeps only the last
	 * successor.
	 */
	@Override
	public void link( Target successor ) {
		
		target = successor;
		
	}


}
