/*
 * A StandardRow of text cells that also carries an ExtraRowPosition; addCell appends one
 * ExtraRowCell at the given column, spanning colSpan columns, in call order.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.report.data.DataCell;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.report.data.impl.StandardRow;

public class ExtraRow extends StandardRow {


	private static final long serialVersionUID = 1L;

	private ExtraRowPosition position;



	public ExtraRow( ExtraRowPosition position ) {
		this.position = position;
	}



	public void addCell(
			int column,
			int colSpan,
			String text ) {

		DataCell cell = new ExtraRowCell( column, text, colSpan );
		add( cell );
	}



	public ExtraRowPosition getPosition() {
		return position;
	}


}
