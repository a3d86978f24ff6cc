/*
 * Collects the rows of one innermost report group. Each print call appends a cell to the current
 * row, which is created on first use and closed by finishRow or finishGroup. Total cells and total
 * index cells go to a separate totals row, which getRows and size include only when asked.
 */
package com.cyteto.v20.report.data.impl;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.data.DataGroup;
import com.cyteto.v20.report.data.DataRow;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.List;

public class SimpleDataGroup implements DataGroup {

	/**
	 * Null after finishRow, so the next print call starts a new row; two finishRow calls with no
	 * print between them add no empty row.
	 */
	private DataRow currentRow;
	private List<DataRow> rows = new ArrayList<>();
	private DataRow totalsRow = new StandardRow();

	@Override
	public DataGroup getCurrentGroup() {
		return this;
	}

	@Override
	public int size(ShowSums includeGrandTotals, ShowSums includeSubTotals) {

		int size = rows.size();
		// Here the first flag covers this group's own totals row, and a CompoundDataGroup passes
		// its subtotal setting as that flag. For example, 3 rows with BELOW give a size of 4.
		if (includeGrandTotals == ShowSums.ABOVE
				|| includeGrandTotals == ShowSums.BELOW)
			size++;
		return size;

	}

	@Override
	public List<DataRow> getRows(ShowSums includeGrandTotals,
			ShowSums includeSubTotals) {

		List<DataRow> result = new ArrayList<>(rows);
		if (includeGrandTotals == ShowSums.ABOVE) {

			result.add(0, totalsRow);

		} else if (includeGrandTotals == ShowSums.BELOW) {

			result.add(totalsRow);

		}

		return result;

	}

	@Override
	public void printIndex(byte type) {

		getCurrentRow().add(new IndexCell(type));

	}

	@Override
	public void printIndex(String text) {

		getCurrentRow().add(new IndexCell(text));

	}

	@Override
	public void printColumn(ReportCell cell, boolean formatAsSum) {

		getCurrentRow().add(new ValueCell(cell, formatAsSum));

	}

	@Override
	public void printTotal(ReportCell cell, boolean formatAsSum) {

		totalsRow.add(new TotalCell(cell, formatAsSum));

	}

	@Override
	public void finishRow() {

		currentRow = null;

	}

	@Override
	public void setChartIndexValue(Value indexValue) {

		// Calling this before any value cell is printed creates the row, so the chart index value
		// can be set first.
		getCurrentRow().setIndexValue(indexValue);

	}

	@Override
	public DataRow getCurrentRow() {

		if (currentRow == null) {

			currentRow = new StandardRow();
			rows.add(currentRow);

		}

		return currentRow;

	}

	/**
	 * The id is ignored; a simple group has no nested levels, so finishing any group only ends the
	 * current row.
	 */
	@Override
	public void finishGroup(int id) {

		finishRow();

	}

	@Override
	public String toString() {

		return CollectionUtils.toString(rows, "\n") + "\nTOTAL " + totalsRow;

	}

	@Override
	public void printTotalIndex(byte type) {

		totalsRow.add(new IndexCell(type));

	}

	@Override
	public void addDiscriminator(Value value) {

		getCurrentRow().addDiscriminator(value);

	}

	@Override
	public String debug(String indent) {

		StringList result = new StringList("\n");
		result.add(indent + "SIMPLE GROUP");
		int i = 1;
		for (DataRow row : rows)
			result.add(indent + "  " + i++ + ": " + row.toString());
		result.add(indent + "SIMPLE TOTAL: " + totalsRow.toString());

		return result.toString();

	}

	@Override
	public void setTotalChartIndexValue(Value indexValue) {

		totalsRow.setIndexValue(indexValue);

	}

}
