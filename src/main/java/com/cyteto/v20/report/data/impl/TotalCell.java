/*
 * Wraps a grand-total report cell and its sum-formatting flag; the totals rows of groups receive
 * these cells.
 */
package com.cyteto.v20.report.data.impl;

import com.cyteto.v20.report.ReportCell;

/**
 * A cells for printing a total value
 * 
 *
 */
public class TotalCell extends AbstractDataCell {

	private ReportCell originalCell;
	private boolean formatAsSum;

	/**
	 * Creates new total cell
	 */

	public TotalCell(ReportCell originalCell, boolean formatAsSum) {

		super(CELLTYPE_TOTAL);

		this.originalCell = originalCell;
		this.formatAsSum = formatAsSum;

	}

	public ReportCell getOriginalCell() {
		return originalCell;
	}

	public boolean getFormatAsSum() {

		return formatAsSum;

	}

	public String toString() {

		return "SUBTOTAL " + originalCell.getValue();

	}

}
