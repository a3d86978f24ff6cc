/*
 * Records one drill-down step: the dimension that was restricted, the chosen member values wrapped
 * in one value list, and the restriction in force before the step, which StandardDrilling.up
 * restores.
 */
package com.cyteto.v20.controlling.drill.impl;

import com.cyteto.v20.controlling.drill.DrillDimension;
import com.cyteto.v20.controlling.drill.Restriction;
import com.cyteto.v20.document.Value;

/**
 * Simple information about one drilling step
 */
public class DrillHistoryEntry {

	private DrillDimension dimension;
	private Value value;
	private Restriction restriction;


	public DrillHistoryEntry(
			DrillDimension dimension,
			Value value,
			Restriction restriction ) {
		
		this.dimension = dimension;
		this.value = value;
		this.restriction = restriction;
		
	}
	
	
	public DrillDimension getDimension() {
		return dimension;
	}
	
	
	public Value getValue() {
		return value;
	}
	
	
	public Restriction getRestriction() {
		return restriction;
	}

	
	
}
