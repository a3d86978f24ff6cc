/*
 * Keeps flows in a map keyed by flow name and registers itself with the flow manager on
 * construction, so the manager can ask it for them. Adding a flow under a name that is already
 * present replaces the earlier flow.
 */
package com.cyteto.v20.flow.provider;

import com.cyteto.v20.flow.Flow;
import com.cyteto.v20.flow.FlowManager;
import com.cyteto.v20.flow.FlowProvider;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.picocontainer.Startable;

/**
 * Simple flow provider keeps the flows that are registered in memory.
 */
public class MemoryFlowProvider implements FlowProvider, Startable {

	private Map flows = new HashMap();


	public MemoryFlowProvider( FlowManager flowManager ) {

		flowManager.addProvider( this );

	}


	/**
	 * Returns the map's live values view, so later add and remove calls show in it.
	 */
	public Collection getFlows() {

		return flows.values();

	}


	public void add( Flow flow ) {

		flows.put( flow.getName(), flow );

	}


	public void remove( String name ) {

		flows.remove( name );

	}


	public boolean has( String name ) {

		return flows.containsKey( name );

	}


	@Override
	public void start() {

	}


	@Override
	public void stop() {

	}


	/**
	 * Nothing to reload, since flows change only through add and remove.
	 */
	@Override
	public void reload() {

	}


}
