package com.cyteto.v20.report.chart.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.pojo.Pojos;

/**
 * A single chart value, for chart types, where data values may include their
 * own configuration (specifically: bubble size).
 * 
 */
public class ChartValue {

	/**
	 * Bubble chart: The value
	 */
	public Object value;

	/**
	 * Bubble chart: The radius
	 */
	public int radius;

	/**
	 * Radius stays 0 when not given.
	 */
	public ChartValue( Object value ) {
		this.value = value;
	}
	
	public ChartValue( Object value, int radius ) {
		this.value = value;
		this.radius = radius;
	}

	
	/**
	 * Falls back to the generic string form when JSON creation fails.
	 */
	@Override
	public String toString( ) {
		try {
			return Pojos.createJson( this ).toString( 2 );
		} catch( JSONException ex ) {
			return J.toString( this );
		}
	}
}
