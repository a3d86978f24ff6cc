/*
 * XYZ dataset type; adds nothing to the JFreeChart XYZDataset contract.
 */
package com.cyteto.v20.report.chart;

import org.jfree.data.xy.XYZDataset;

public interface XYZColorDataset extends XYZDataset {
	
}
