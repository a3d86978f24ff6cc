/*
 * Chart labels plus datasets, whose data points follow the label order; toString prints indented
 * JSON and falls back to a plain dump.
 */
package com.cyteto.v20.report.chart.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.pojo.Pojos;

import java.util.ArrayList;
import java.util.List;

public class ChartData  {

	
	public List<String> labels = new ArrayList<String>( );
	public List<ChartDataset> datasets = new ArrayList<ChartDataset>( ); 

	
	/**
	 * The given lists replace the empty defaults as they are.
	 */
	public ChartData( List<String> labels, List<ChartDataset> datasets ) {
		this.labels = labels;
		this.datasets = datasets;
	}
	
	
	@Override
	public String toString( ) {
		try {
			return Pojos.createJson( this ).toString( 2 );
		} catch( JSONException ex ) {
			return J.toString( this );
		}
	}
	
}
