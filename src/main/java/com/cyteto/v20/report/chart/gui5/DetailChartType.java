package com.cyteto.v20.report.chart.gui5;

/**
 * An enum for the supported chart types.
 */
public enum DetailChartType {
    /**
     * This adds PolarArea, Pie and Doughnut and lacks Bubble, unlike OverviewChartType.
     */
    Line,
	Bar,
	StackedBar,
	Radar,
	PolarArea,
	Pie,
	Doughnut
}
