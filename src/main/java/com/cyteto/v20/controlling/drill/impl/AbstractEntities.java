/*
 * Base holder for drill entities that keeps instances and entities together in one hash set and
 * can turn them into a list of values.
 */
package com.cyteto.v20.controlling.drill.impl;

import com.cyteto.v20.controlling.drill.DrillEntities;
import com.cyteto.v20.controlling.drill.DrillEntity;
import com.cyteto.v20.controlling.drill.DrillInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public abstract class AbstractEntities implements DrillEntities {
	
	
	/**
	 * A HashSet, so adding an element equal to one already held has no effect; getInstances hands
	 * out this same set, so callers see and cause changes to it.
	 */
	protected Collection instances = new HashSet();
	
	
	@Override
	public Collection getInstances() {
		return instances;
	}
	

	@Override
	public void add( DrillInstance drillInstance ) {
		instances.add( drillInstance );
	}
	
	
	@Override
	public void add( DrillEntity drillEntity ) {
		instances.add( drillEntity );
	}
	
	
	/**
	 * Convert all DrillInstances to Values in a collection
	 * @return Collection of Value
	 */
	@Override
	public Collection getValues() {
		
		// Values come out in the set's iteration order, not in insertion order.
		Collection values = new ArrayList();
		
		Iterator i = instances.iterator();
		while ( i.hasNext() ) {
			DrillInstance instance = (DrillInstance) i.next();
			values.add( instance.getValue() );
		}
		
		return values;
		
	}
	

}
