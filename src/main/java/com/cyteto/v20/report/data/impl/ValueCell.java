/*
 * Wraps a report cell printed as an ordinary value, together with its sum-formatting flag.
 */
package com.cyteto.v20.report.data.impl;

import com.cyteto.v20.report.ReportCell;

/**
 * A cells for printing a value.
 * 
 *
 */
public class ValueCell extends AbstractDataCell {

	private ReportCell originalCell;
	private boolean formatAsSum;

	/**
	 * Creates new value cell
	 */

	public ValueCell(ReportCell originalCell, boolean formatAsSum) {

		super(CELLTYPE_VALUE);

		// Stores a new ReportCell built from the given one, not the reference that was passed in.
		this.originalCell = new ReportCell( originalCell );
		this.formatAsSum = formatAsSum;

	}

	public ReportCell getOriginalCell() {
		return originalCell;
	}

	public boolean getFormatAsSum() {

		return formatAsSum;

	}

	public String toString() {

		return "VALUE " + originalCell.getValue();

	}

}
