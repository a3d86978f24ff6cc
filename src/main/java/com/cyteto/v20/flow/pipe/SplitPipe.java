/*
 * Sends each pushed item to every target in list order, and passes flush on to each target the
 * same way. The constructors that take single targets drop null arguments, so a position read
 * through getTarget counts only the non-null arguments. link replaces the whole list with the one
 * successor.
 */
package com.cyteto.v20.flow.pipe;

import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Pipe;
import com.cyteto.v20.flow.Target;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A split pipe that pushes an item that it receives to all of its targets.
 */
public class SplitPipe implements Pipe {

	private List<Target> targets;
	
	
	/**
	 * The given list is kept as it is: null entries are not removed, and later changes to that
	 * list show in this pipe.
	 */
	public SplitPipe( List<Target> targets ) {
		this.targets = targets;
	}
	
	
	public SplitPipe( Target target1, Target target2, Target target3 ) {
		
		// All the two- to four-target constructors delegate to the five-target one and pad with
		// nulls, which add then skips.
		this( target1, target2, target3, null, null );
		
	}
	
	
	public SplitPipe( Target target1, Target target2 ) {
		
		this( target1, target2, null, null, null );
		
	}
	
	
	public SplitPipe( Target target1, Target target2, Target target3,
			Target target4 ) {
		
		this( target1, target2, target3, target4, null );
		
	}
	
	
	/**
	 * Create split pipe with given five targets that are normally unlimited but
	 * may be <code>null</code>, in which case they will be removed.
	 */
	public SplitPipe( Target target1, Target target2, Target target3,
			Target target4, Target target5 ) {
		
		// Nulls are skipped, so the positions shift: for (a, null, c), getTarget(1) returns c.
		// ConditionalSplitPipe replaces nulls with a null target before calling super, which keeps
		// its true, false and undecided targets at 0, 1 and 2.
		this.targets = new ArrayList<>();
		add( target1 );
		add( target2 );
		add( target3 );
		add( target4 );
		add( target5 );
		
	}
	
	
	private void add( Target target ) {
		
		if( target != null ) {
			targets.add( target );
		}
		
	}
	
	
	@Override
	public void push( FlowItem item, FlowContext context ) {
		
		for( Target target : targets ) {
			target.push( item, context );
		}
		
	}
	
	
	/**
	 * An index outside 0 to size minus one makes the list's get throw.
	 */
	public Target getTarget( int index ) {
		return targets.get( index );
	}
	
	
	@Override
	public void flush( FlowContext context ) {
		
		Iterator i = targets.iterator();
		while( i.hasNext() ) {
			Target target = (Target) i.next();
			target.flush( context );
		}
		
	}
	
	
	@Override
	public Collection<Target> getNextTargets() {
		
		return targets;
		
	}
	
	
	@Override
	public void link( Target successor ) {
		
		// After linking, push and flush reach only the successor, and getNextTargets returns a
		// single-element list.
		targets = Collections.singletonList( successor );
		
	}
	
}
