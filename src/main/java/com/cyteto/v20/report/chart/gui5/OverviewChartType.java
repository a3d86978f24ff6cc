package com.cyteto.v20.report.chart.gui5;

/**
 * An enum for the supported chart types.
 */
public enum OverviewChartType {
    /**
     * ChartView parses these names from its ref instance, so renaming a constant breaks that
     * lookup.
     */
    Line,
	Bar,
	StackedBar,
	Radar,
	Bubble
}
