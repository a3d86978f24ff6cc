/*
 * Where the chart legend sits; ChartConfig defaults to Right.
 */
package com.cyteto.v20.report.chart.gui5;

public enum ChartLegendPosition {

	Top,
	Right,
	Bottom,
	Left,
	Inside;
	
	
}
