package com.cyteto.v20.report.chart.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.pojo.Pojos;

/**
 * Chart options serialized to JSON by Pojos; public field names become the JSON keys, so renaming
 * a field changes the output.
 */
public class ChartConfig  {


	/** The legend position relative to the chart */
	public ChartLegendPosition legendPosition = ChartLegendPosition.Right;
	
	/** Whether to show grid lines */
	public boolean scaleShowGridLines = true;
	/** The grid line color */
	public JSONColor scaleGridLineColor = new JSONColor( 0, 0, 0, 0.05f );
	
	public boolean scaleShowLabels = true;
	/**
	 * The axis label font family. Defaults to <code>'Helvetica Neue', 'Helvetica', 'Arial', sans-serif</code>
	 */
	public String scaleFontFamily = "'Helvetica Neue', 'Helvetica', 'Arial', sans-serif";
	/**
	 * The axis label font size
	 */
	public int scaleFontSize = 12;
	/**
	 * The axis label font color
	 */
	public String scaleFontColor = "#666666";
	

										
										
	@Override
	public String toString( ) {
		// Falls back to a generic string form if JSON creation fails, so toString never throws
		// JSONException.
		try {
			return Pojos.createJson( this ).toString( 2 );
		} catch( JSONException ex ) {
			return J.toString( this );
		}
	}
}
