package com.cyteto.v20.report.chart.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.pojo.Pojos;

import java.util.ArrayList;
import java.util.List;

/**
 * One series of a chart as serialized to JSON; color fields left null are still handed to Pojos
 * as-is.
 */
public class ChartDataset  {

	
	/**
	 * Label of this dataset
	 */
	public String 	label; 
	
	/** Color of the line/bar */
	public JSONColor fillColor;
	/** Color of the line/border */
	public JSONColor strokeColor;
	/** Fill color when highlighted */
	public JSONColor highlightFill;
	/** Border color when highlighted */
	public JSONColor highlightStroke;
	/** Color of the point */
	public JSONColor pointColor;
	/** Border color of the point */
	public JSONColor pointStrokeColor;
	/** Fill color of the highlighted point */
	public JSONColor pointHighlightFill;
	/** Border color of the highlighted point */
	public JSONColor pointHighlightStroke;
	
	/** 
	 * Data points for each dataset. May be scalar values or ChartValue. 
	 * Data points must be in order of labels. 
	 */
	public List<Object> data = new ArrayList<Object>( );

	
	/**
	 * Keeps the given list rather than the default one.
	 */
	public ChartDataset( List<Object> data ) {
		this.data = data;
	}
	
	
	
	@Override
	public String toString( ) {
		// Falls back to the generic string form when JSON creation fails.
		try {
			return Pojos.createJson( this ).toString( 2 );
		} catch( JSONException ex ) {
			return J.toString( this );
		}
	}
}
