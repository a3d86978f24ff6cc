/*
 * Wraps a subtotal's report cell with a flag for sum formatting, keeping the reference exactly as
 * given.
 */
package com.cyteto.v20.report.data.impl;

import com.cyteto.v20.report.ReportCell;

/**
 * A cells for printing a subtotal value
 * 
 *
 */
public class SubTotalCell extends AbstractDataCell {

	private ReportCell originalCell;
	private boolean formatAsSum;

	/**
	 * Creates new subtotal cell
	 */

	public SubTotalCell(ReportCell originalCell, boolean formatAsSum) {

		super(CELLTYPE_SUBTOTAL);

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

		// The value is read from the wrapped cell on every call.
		return "SUBTOTAL " + originalCell.getValue();

	}

}
