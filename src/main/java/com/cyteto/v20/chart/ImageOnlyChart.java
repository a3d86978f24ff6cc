/*
 * Declares nothing beyond Chart, so implementing it only adds this type to a chart class.
 */
package com.cyteto.v20.chart;

public interface ImageOnlyChart extends Chart {
}
