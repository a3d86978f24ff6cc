/*
 * Groups several taps so they act as one. open, itemProcessed and link are forwarded to each
 * member in list order. getTargets gathers every member's targets into one new list. Because
 * itemProcessed goes to all members, an item that came from one member also reaches the success or
 * failure actors of the others.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.flow.FlowContext;
import com.cyteto.v20.flow.FlowItem;
import com.cyteto.v20.flow.Tap;
import com.cyteto.v20.flow.Target;
import com.cyteto.v20.flow.constants.ProcessingStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A tap that consists of multiple taps.
 */
public class CompoundTap implements Tap {


	private List<Tap> taps;


	/**
	 * The given list is kept as it is, and null entries are not filtered.
	 */
	public CompoundTap( List<Tap> taps ) {
		this.taps = taps;
	}


	/**
	 * Null members are dropped here as well. Java prefers the fixed-arity overloads, so calls with
	 * two to five taps go to those. This constructor gets calls with one tap, or with six or more.
	 */
	public CompoundTap( Tap... taps ) {

		this.taps = new ArrayList<>();
		for( Tap tap : taps ) {
			add( tap );
		}

	}


	public CompoundTap( Tap tap1, Tap tap2 ) {

		this( tap1, tap2, null, null, null );

	}


	public CompoundTap( Tap tap1, Tap tap2, Tap tap3 ) {

		this( tap1, tap2, tap3, null, null );

	}


	public CompoundTap(	Tap tap1, Tap tap2, Tap tap3,	Tap tap4 ) {

		this( tap1, tap2, tap3, tap4, null );

	}


	/**
	 * Create compound tap of up to five taps which normally are unlimited
	 * but may be <code>null</code>, in which case they will be
	 * removed.
	 */
	public CompoundTap( Tap tap1, Tap tap2, Tap tap3,
			Tap tap4, Tap tap5 ) {

		this.taps = new ArrayList<>();
		add( tap1 );
		add( tap2 );
		add( tap3 );
		add( tap4 );
		add( tap5 );

	}


	/**
	 * Skipping nulls lets the fixed-arity constructors pad missing taps with null.
	 */
	private void add( Tap tap ) {

		if( tap != null ) {
			this.taps.add(tap);
		}

	}


	@Override
	public void open( FlowContext context ) {

		for( Tap tap : taps ) {
			tap.open( context );
		}

	}


	@Override
	public void itemProcessed( ProcessingStatus processingStatus,
			FlowContext context, FlowItem item ) {

		for( Tap tap : taps ) {
			tap.itemProcessed( processingStatus, context , item );
		}

	}


	@Override
	public Collection<Target> getTargets() {

		// Duplicates are kept: if two members share one target, it appears twice.
		List<Target> targets = new ArrayList<>();

		for( Tap tap : taps ) {
			targets.addAll( tap.getTargets() );
		}

		return targets;

	}


	@Override
	public void link( Target target ) {

		// Every member ends up pushing into the same target.
		for( Tap tap: taps ) {
			tap.link( target );
		}

	}


}
